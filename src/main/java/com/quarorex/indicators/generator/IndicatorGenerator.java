/*
 * Turns one backend-format indicator rule into computed indicator series over a base chart group.
 * The constructor parses the rule into a TradingRuleFamily and records its combination count and
 * largest operand size. generate then walks the tokens, initializes every operand token at the
 * given size and keeps it, and write saves each kept operand as a CSV file. Call generate before
 * getIndicators, getRawIndicatorData or write, which otherwise see an empty list.
 */
package com.quarorex.indicators.generator;

import com.quarorex.indicators.generator.indicators.common.CalendarChartGroup;
import com.quarorex.indicators.generator.indicators.common.OperandInterface;
import com.quarorex.indicators.generator.indicators.common.RuleTokenInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class IndicatorGenerator {

    private final TradingRuleFamily tradingRuleFamily;
    private final int combinations;
    private final int maximumSize;

    /**
     * Filled only by generate. Each call appends, so calling it twice keeps every operand twice.
     */
    private final List<OperandInterface> indicators = new ArrayList<>();

    public IndicatorGenerator(String indicatorString, CalendarChartGroup baseChartGroup) {
        this.tradingRuleFamily = new TradingRuleFamily(new String[]{indicatorString}, baseChartGroup);
        this.combinations = this.tradingRuleFamily.getNumberOfCombinations();
        this.maximumSize = this.tradingRuleFamily.determineMaximumOperandSize();
    }

    public int getCombinations() {
        return combinations;
    }

    public int getMaximumSize() {
        return maximumSize;
    }

    public List<OperandInterface> getIndicators(){
        // This is a read-only view over the live list, so it reflects operands added by later
        // generate calls.
        return Collections.unmodifiableList(this.indicators);
    }

    public List<float[]> getRawIndicatorData() {
        return this.indicators.stream().map(indicator -> indicator.getRawValues()).collect(Collectors.toList());
    }

    public void generate(int size) {
        List<List<? extends RuleTokenInterface>> tokens = this.tradingRuleFamily.getTokens();
        for (List<? extends RuleTokenInterface> ruleToken : tokens) {
            for (RuleTokenInterface token : ruleToken) {
                if (token instanceof OperandInterface) {
                    OperandInterface indicator = (OperandInterface) token;
                    indicator.initialize(size);
                    this.indicators.add(indicator);
                }
            }
        }
    }

    /**
     * Writes each indicator to "<name>.csv" with one value per line. Indicators sharing a name
     * overwrite each other's file. A file that cannot be written ends in UncheckedIOException.
     */
    public List<File> write(String folderPath){
        List<File> generatedFiles = new ArrayList<>();

        File folder = new File(folderPath);

        if(!folder.exists()){
            folder.mkdirs();
        }

        for (OperandInterface indicator : indicators) {
            File file = new File(folder.getAbsolutePath().concat("/"+indicator.getName()+ ".csv"));
            float[] data = indicator.getRawValues();
            try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
                for (int i = 0; i < data.length; i++) {
                    pw.println(data[i]);
                }
                // PrintWriter swallows write errors, so checkError, which also flushes, is the
                // only way a failed write turns into an exception.
                if (pw.checkError()) {
                    throw new IOException("Could not write " + file);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // A file is recorded only after it is written in full; a failure part way through
            // leaves earlier files on disk and returns no list.
            generatedFiles.add(file);
        }

        return generatedFiles;
    }

}
