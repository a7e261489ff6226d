package com.quarorex.indicators.generator.data;

/**
 * A named group of charts that share their points in time.
 */
public abstract class AbstractChartGroupDto {

    /**
     * The role a chart group plays in the rules.
     */
    public enum ChartGroupDtoType {
        BASE
    }

    private final String name;

    private final ChartGroupDtoType type;

    protected AbstractChartGroupDto(String name, ChartGroupDtoType type) {
        this.name = name;
        this.type = type;
    }

}
