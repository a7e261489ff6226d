package com.quarorex.indicators.generator.data;

/**
 * One indicator of a frontend indicator string: its name, its parameter block and, for a single
 * chart, the chart column it references.
 */
public class IndicatorTransferDto {

    private final int position;

    private final String name;

    private final String chartReference;

    private final String value;

    public IndicatorTransferDto(int position, String name, String chartReference, String value) {
        this.position = position;
        this.name = name;
        this.chartReference = chartReference;
        this.value = value;
    }

    public IndicatorTransferDto(int position, String name, String value) {
        this(position, name, null, value);
    }

    public String getName() {
        return name;
    }

    public boolean isSingleChart() {
        return chartReference != null;
    }

    public String getChartReference() {
        return chartReference;
    }

    public String getValue() {
        return value;
    }

}
