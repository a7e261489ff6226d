/*
 * Exercises indicator generation end to end: frontend rule strings are converted, ranges are
 * expanded into one named indicator per parameter combination, each indicator is computed over a
 * ten-row Close chart, and the outermost results are written to disk. The tests also check how a
 * chart file's layout is detected and how indicator details are read from a source file. Each
 * generation test builds a new base chart through base(), hands it with a rule to generate(), and
 * then inspects names or raw data.
 */
package com.quarorex.indicators;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarorex.backend.data.dtos.IndicatorDetailsDto;
import com.quarorex.backend.services.IndicatorService;
import com.quarorex.indicators.generator.IndicatorGenerator;
import com.quarorex.indicators.generator.IndicatorStringConverter;
import com.quarorex.indicators.generator.data.AbstractChartDto.ChartDtoType;
import com.quarorex.indicators.generator.data.AbstractChartGroupDto.ChartGroupDtoType;
import com.quarorex.indicators.generator.data.CalendarChart;
import com.quarorex.indicators.generator.indicators.common.CalendarChartGroup;
import com.quarorex.indicators.generator.indicators.common.OperandInterface;
import com.quarorex.timeConverter.DateTimeConverter;
import com.quarorex.timeConverter.FileInformation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that indicator generation rests on: strings, ranges, nesting, SMA, chart layouts and
 * indicator details.
 */
class IndicatorGenerationTest {

    /**
     * Lets expected arrays show the leading gap; assertArrayEquals counts NaN as equal to NaN for
     * floats, so these positions match.
     */
    private static final float NaN = Float.NaN;

    /**
     * JUnit injects a temporary directory that receives the written indicator files and the sample
     * CSV files.
     */
    @TempDir
    Path folder;

    /**
     * A base chart of ten rows whose Close is 1 to 10.
     */
    private static CalendarChartGroup base() {
        // Only Close matters to SMA, so the timestamps are left as an all-zero array of the same
        // length.
        float[] close = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        CalendarChart chart = new CalendarChart("CLOSE", new long[close.length], close, ChartDtoType.CLOSE);
        return new CalendarChartGroup("base", "Time", List.of(chart), ChartGroupDtoType.BASE);
    }

    private static IndicatorGenerator generate(String rule) {
        IndicatorGenerator generator = new IndicatorGenerator(rule, base());
        // Computes over the full chart; for this base the maximum size is 10.
        generator.generate(generator.getMaximumSize());
        return generator;
    }

    private static List<String> names(IndicatorGenerator generator) {
        return generator.getIndicators().stream().map(OperandInterface::getName).collect(Collectors.toList());
    }

    @Test
    void frontendStringsConvertAndTheDemoPrints() {
        // A trailing ::Close wraps the indicator in close(...), and $BASECHART$() becomes
        // close(source); the names are lowercased.
        assertEquals("sma(close(sma(close(source))[5]))[10]",
                IndicatorStringConverter.convertString("SMA(SMA($BASECHART$())[5]::Close)[10]::Close"));
        // Without ::Close, the outer SMA takes the inner indicator directly, with no close(...)
        // around it.
        assertEquals("sma(sma(close(source))[5])[10]", IndicatorStringConverter.convertString("SMA(SMA($BASECHART$())[5]::Close)[10]"));
        // Captures stdout so the demo's output can be checked; the finally block restores
        // System.out even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            IndicatorStringConverter.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("sma(open(source))[10:1]", printed.toString().trim());
    }

    @Test
    void rangesExpandInEitherOrderAndNameEachCombination() {
        // A descending range still expands: [3:1] gives periods 3, 2 and 1, in that order.
        IndicatorGenerator descending = generate("sma(close(source))[3:1]");
        assertEquals(3, descending.getCombinations());
        assertEquals(10, descending.getMaximumSize());
        assertEquals(List.of("sma(close(source))[3]", "sma(close(source))[2]", "sma(close(source))[1]"), names(descending));

        // Two range groups combine with the first group outermost, so 2 × 2 = 4 names; [1:0]
        // descends and includes 0.
        IndicatorGenerator twoGroups = generate("sma(close(source))[2:3][1:0]");
        assertEquals(List.of("sma(close(source))[2][1]", "sma(close(source))[2][0]", "sma(close(source))[3][1]",
                "sma(close(source))[3][0]"), names(twoGroups));
    }

    @Test
    void smaAveragesTheLastPeriodsAfterANaNHead() {
        // With period 3, the first two rows lack a full window and stay NaN; row 2 is (1+2+3)/3 =
        // 2 and row 9 is (8+9+10)/3 = 9.
        assertArrayEquals(new float[]{NaN, NaN, 2, 3, 4, 5, 6, 7, 8, 9},
                generate("sma(close(source))[3]").getRawIndicatorData().get(0));
    }

    @Test
    void nestedIndicatorsWriteOnlyTheOutermost() {
        // The inner SMA[2] yields NaN, 1.5, 2.5, … 9.5, and the outer SMA[2] of that gives NaN,
        // NaN, (1.5+2.5)/2 = 2, … (8.5+9.5)/2 = 9.
        IndicatorGenerator nested = generate("sma(close(sma(close(source))[2]))[2:3]");
        assertEquals(List.of("sma(close(sma(close(source))[2]))[2]", "sma(close(sma(close(source))[2]))[3]"), names(nested));
        assertArrayEquals(new float[]{NaN, NaN, 2, 3, 4, 5, 6, 7, 8, 9}, nested.getRawIndicatorData().get(0));
        // Only the two outer combinations are written; the inner sma[2] produces no file.
        assertEquals(2, nested.write(folder.toString()).size());
        assertEquals(2, folder.toFile().list().length);
    }

    @Test
    void unknownNamesAndMalformedStringsAreRefused() {
        // The message names the unknown indicator or column so the faulty part of the rule is
        // visible.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> generate("ema(close(source))[3]")).getMessage().contains("ema"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> generate("sma(open(source))[3]")).getMessage().contains("open"));
        // An unbalanced parenthesis and a missing parameter bracket are both rejected.
        assertThrows(IllegalArgumentException.class, () -> generate("sma(close(source)[3]"));
        assertThrows(IllegalArgumentException.class, () -> generate("sma(close(source))"));
    }

    @Test
    void chartLayoutsAreDetected() throws Exception {
        Path withHeader = folder.resolve("header.csv");
        // The header row moves the starting row to 1, and 01 before 02 marks the file as
        // ascending.
        Files.writeString(withHeader, "Date,Open,Close\n2024-01-01,1,2\n2024-01-02,1,2\n");
        FileInformation ascending = new DateTimeConverter().getTimeDetails(withHeader.toString());
        assertEquals(",", ascending.getSeperator());
        assertEquals(0, ascending.getDateColumn());
        assertEquals("yyyy-MM-dd", ascending.getDateFormat());
        assertEquals(1, ascending.getStartingRow());
        assertTrue(ascending.isAscendingOrder());

        Path withoutHeader = folder.resolve("plain.csv");
        // The commas inside "1,5" do not win; the pipe is chosen and returned regex-escaped, and
        // 02.01 before 01.01 marks the file as descending.
        Files.writeString(withoutHeader, "1,5|02.01.2024 10:30|3\n2,5|01.01.2024 09:00|4\n");
        FileInformation descending = new DateTimeConverter().getTimeDetails(withoutHeader.toString());
        assertEquals("\\|", descending.getSeperator());
        assertEquals(1, descending.getDateColumn());
        assertEquals("dd.MM.yyyy HH:mm", descending.getDateFormat());
        assertEquals(0, descending.getStartingRow());
        assertFalse(descending.isAscendingOrder());
    }

    @Test
    void indicatorDetailsAreReadFromTheMetadataOfItsFile() throws Exception {
        // The path depends on the basedir system property, so this test fails unless the build
        // sets it.
        String sma = System.getProperty("basedir") + "/src/main/java/com/quarorex/indicators/generator/indicators/SMA.java";
        IndicatorDetailsDto details = new IndicatorService().getIndicator("SMA", sma);
        assertEquals("SMA", details.getName());
        assertEquals("single/group", details.getBasechart());
        assertEquals("n", details.getParameters().get(0).getName());
        assertEquals("dummy", details.getParameters().get(1).getDescription());

        // A source file with no metadata still yields a name from the argument, but its
        // description is null.
        Path plain = Files.writeString(folder.resolve("plain.java"), "class Plain {}");
        IndicatorDetailsDto nameOnly = new IndicatorService().getIndicator("plain", plain.toString());
        assertEquals("plain", nameOnly.getName());
        assertNull(nameOnly.getDescription());
    }

}
