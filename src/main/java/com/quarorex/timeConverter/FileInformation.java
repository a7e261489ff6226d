package com.quarorex.timeConverter;

/**
 * How a chart file is laid out: its separator (a regular expression), the column and pattern of
 * its dates, the row its data starts at and whether its dates ascend.
 */
public class FileInformation {

    private final String seperator;

    private final int dateColumn;

    private final String dateFormat;

    private final int startingRow;

    private final boolean ascendingOrder;

    public FileInformation(String seperator, int dateColumn, String dateFormat, int startingRow, boolean ascendingOrder) {
        this.seperator = seperator;
        this.dateColumn = dateColumn;
        this.dateFormat = dateFormat;
        this.startingRow = startingRow;
        this.ascendingOrder = ascendingOrder;
    }

    public String getSeperator() {
        return seperator;
    }

    public int getDateColumn() {
        return dateColumn;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public int getStartingRow() {
        return startingRow;
    }

    public boolean isAscendingOrder() {
        return ascendingOrder;
    }

}
