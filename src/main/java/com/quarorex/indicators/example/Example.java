/*
 * Loads one price column from a delimited file and writes indicator series generated from it as
 * CSV files. generate finds the column named after "::" in the indicator string by reading the
 * header, describes the file as a Source, and readBaseChart turns its rows into a base
 * CalendarChartGroup. That group and the converted indicator string drive an IndicatorGenerator
 * whose output lands in the storage location's "temp" folder. I/O failures surface as
 * UncheckedIOException.
 */
package com.quarorex.indicators.example;

import com.quarorex.backend.services.FileService;
import com.quarorex.indicators.generator.IndicatorGenerator;
import com.quarorex.indicators.generator.IndicatorStringConverter;
import com.quarorex.indicators.generator.data.AbstractChartGroupDto;
import com.quarorex.indicators.generator.data.CalendarChart;
import com.quarorex.indicators.generator.indicators.common.CalendarChartGroup;
import com.quarorex.timeConverter.DateTimeConverter;
import com.quarorex.timeConverter.FileInformation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Example to demonstrate how to generate a new chart.
 */
public class Example {

    public List<File> generate(String filePath, boolean singleChart, int chartColumn, String indicatorString){
        FileInformation information = new DateTimeConverter().getTimeDetails(filePath);

        int columnIndex = -1;

        // The indicator string must contain "::"; without it split yields one element and index 1
        // throws ArrayIndexOutOfBoundsException. For "SMA($BASECHART$())[10,1]::Open" the name is
        // "Open".
        String columnName = indicatorString.split("::")[1];
        File f = new File(filePath);
        try (BufferedReader csvReader = new BufferedReader(new FileReader(f.getPath()))) {
            // Only the first line is read, as the header; an empty file gives a null line and the
            // split below throws NullPointerException.
            String line = csvReader.readLine();
            String[] headerRow = line.split(information.getSeperator());
            // Falls back to the first column if no header matches.
            columnIndex = 0;
            // Matching ignores case and the first hit wins, so header "Date,open,High" with name
            // "Open" gives index 1.
            for (int i = 0; i < headerRow.length; i++) {
                if (headerRow[i].toLowerCase().equals(columnName.toLowerCase())) {
                    columnIndex = i;
                    break;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // The file counts as having a header whenever its starting row is not 0.
        Source source = new Source.Builder()
                .withName("name")
                .fromFile(new File(filePath))
                .withSeparator(information.getSeperator())
                .withTimeColumn(information.getDateColumn(), information.getDateFormat())
                .withSingleChartColumn(columnName, columnIndex)
                .hasHeader(information.getStartingRow() != 0)
                .hasAscendingOrder(information.isAscendingOrder())
                .build();

        CalendarChartGroup ccg = readBaseChart(source);

        indicatorString = IndicatorStringConverter.convertString(indicatorString);
        IndicatorGenerator ig = new IndicatorGenerator(indicatorString, ccg);
        System.out.println(ig.getCombinations());
        System.out.println(ig.getMaximumSize());
        // Operands are collected and sized here; without this call write finds nothing to write.
        ig.generate(ig.getMaximumSize());


        FileService fs = new FileService();
        return ig.write(fs.initStorageLocation() + "/temp");
    }

    /**
     * Throws UncheckedIOException when reading fails, including time parse errors, which are
     * rethrown as IOException and caught below. The whole file is held in memory as split rows.
     */
    private static CalendarChartGroup readBaseChart(Source source) {
        CalendarChartGroup result = null;
        try (Stream<String> stream = Files.lines(Paths.get(source.getFile().getAbsolutePath()))) {

            // String.split treats the separator as a regular expression and drops trailing empty
            // fields, so a row ending in separators yields a shorter array.
            List<String[]> rows = stream
                    .skip(source.hasHeader() ? 1 : 0)
                    .map(line -> line.split(source.getSeparator()))
                    .collect(Collectors.toList());

            // Reverse if descending order.
            if(!source.hasAscendingOrder()) {
                // Reversal makes each chart's time array ascend for a file stored newest first.
                Collections.reverse(rows);
            }

            // Parses the Time values.
            final int fileRows = rows.size();
            long[] time = new long[fileRows];
            int i = 0;
            for (String[] line : rows) {
                try {
                    time[i] = source.getDateFormat().parse(line[source.getTimeColumn()]).getTime();
                }catch (ParseException e){
                    // Position i counts data rows after the header skip and any reversal, so it
                    // can differ from the line number in the file.
                    throw new IOException("chart time parsing failed for source " + source.toString() +"in line position "+ i, e);
                }
                i++;
            }

            // Parses all necessary charts for generation.
            List<CalendarChart> charts = new ArrayList<>(source.getDataColumns().size());
            float[] data = new float[fileRows];
            for (int j = 0; j < source.getDataColumns().size(); j++) {
                for (int k = 0; k < fileRows; k++) {
                    String[] line = rows.get(k);
                    // Float.parseFloat throws an unchecked NumberFormatException on a non-numeric
                    // cell, which escapes the IOException handler below.
                    data[k] = Float.parseFloat(line[source.getDataColumns().get(j).index]);
                }
                // Each chart is named after its column's type, for example CLOSE, and every chart
                // is passed the same time array.
                charts.add(new CalendarChart(source.getDataColumns().get(j).type.name(), time, data, source.getDataColumns().get(j).type));
            }

            result = new CalendarChartGroup(source.getName(), "Time", charts, AbstractChartGroupDto.ChartGroupDtoType.BASE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        return result;
    }

}
