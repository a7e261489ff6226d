/*
 * Describes how to read a delimited price file: its path, separator, time column with its date
 * pattern, which columns hold which price type, and whether it has a header and ascending rows.
 * Instances come only from Builder, which mutates one pre-filled instance and returns that same
 * object from build, so later Builder calls still change a Source already handed out. Defaults are
 * a "," separator, time column 0 in "yyyy-MM-dd", a header, ascending order and one CLOSE column
 * at index 1.
 */
package com.quarorex.indicators.example;

import com.quarorex.indicators.generator.data.AbstractChartDto;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Source {

    private String name = "default(source)";

    private File file = new File("default.csv");

    private String separator = ",";

    private int timeColumn = 0;

    /**
     * Holds one entry for a single chart or four entries (OPEN, HIGH, LOW, CLOSE in that order)
     * for a group; the reader builds one chart per entry in list order.
     */
    private List<Column> dataColumns = new ArrayList<>(1);

    private boolean hasHeader;

    private boolean hasAscendingOrder;

    /**
     * SimpleDateFormat is not thread-safe and getDateFormat returns this one instance, so parsing
     * from several threads with the same Source needs outside coordination.
     */
    private SimpleDateFormat dateFormat;

    private Source(){
        dataColumns.add(
                new Column(AbstractChartDto.ChartDtoType.CLOSE, 1)
        );
        hasHeader = true;
        hasAscendingOrder = true;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    }

    public static class Builder{

        private Source instance;

        public Builder() {
            instance = new Source();
        }

        public Builder withName(String name){
            instance.name = name;
            return this;
        }

        public Builder fromFile(File file){
            instance.file = file;
            return this;
        }

        public Builder withSeparator(String separator){
            instance.separator = separator;
            return this;
        }

        public Builder withTimeColumn(int column, String dateFormat){
            instance.timeColumn = column;
            // The pattern uses SimpleDateFormat syntax; an invalid pattern throws
            // IllegalArgumentException here.
            instance.dateFormat = new SimpleDateFormat(dateFormat);
            return this;
        }

        public Builder withSingleChartColumn(String columnName, int columnIndex) {
            // This replaces the list rather than appending to it, so this method and
            // withGroupChartColumns override each other and the last call wins.
            instance.dataColumns = new ArrayList<>(1);
            instance.dataColumns.add(
                    new Column(AbstractChartDto.ChartDtoType.valueOf(columnName.toUpperCase()), columnIndex)
            );
            return this;
        }

        public Builder withGroupChartColumns(int openColumn, int highColumn, int lowColumn, int closeColumn){
            instance.dataColumns = new ArrayList<>(4);
            instance.dataColumns.add(
                    new Column(AbstractChartDto.ChartDtoType.OPEN, openColumn)
            );
            instance.dataColumns.add(
                    new Column(AbstractChartDto.ChartDtoType.HIGH, highColumn)
            );
            instance.dataColumns.add(
                    new Column(AbstractChartDto.ChartDtoType.LOW, lowColumn)
            );
            instance.dataColumns.add(
                    new Column(AbstractChartDto.ChartDtoType.CLOSE, closeColumn)
            );
            return this;
        }

        public Builder hasHeader(boolean hasHeader){
            instance.hasHeader = hasHeader;
            return this;
        }

        public Builder hasAscendingOrder(boolean hasAscendingOrder){
            instance.hasAscendingOrder = hasAscendingOrder;
            return this;
        }

        public Source build(){
            return instance;
        }

    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    public String getSeparator() {
        return separator;
    }

    public int getTimeColumn() {
        return timeColumn;
    }

    public List<Column> getDataColumns() {
        return dataColumns;
    }

    public boolean hasHeader() {
        return hasHeader;
    }

    public boolean hasAscendingOrder() {
        return hasAscendingOrder;
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public boolean isSingleChart(){
        // These size checks mirror the builder: 1 entry comes from the default or
        // withSingleChartColumn, and 4 entries come from withGroupChartColumns.
        return dataColumns.size() == 1;
    }

    public boolean isGroupChart(){
        return dataColumns.size() == 4;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Source source = (Source) o;
        // Identity is the name alone, so Sources with equal names but different files or columns
        // compare equal and hash alike.
        return name.equals(source.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return "Source{" +
                "name='" + name + '\'' +
                ", file=" + file +
                ", separator='" + separator + '\'' +
                ", timeColumn=" + timeColumn +
                ", dataColumns=" + dataColumns +
                ", hasHeader=" + hasHeader +
                ", hasAscendingOrder=" + hasAscendingOrder +
                ", dateFormat=" + dateFormat +
                '}';
    }

    /**
     * Pairs a price type with its zero-based column index. The fields are package-private and are
     * read directly by code in this package.
     */
    public static class Column {

        AbstractChartDto.ChartDtoType type;
        int index;

        public Column(AbstractChartDto.ChartDtoType type, int index){
            this.type = type;
            this.index = index;
        }

        @Override
        public String toString() {
            return "Column{" +
                    "type=" + type +
                    ", index=" + index +
                    '}';
        }
    }

}
