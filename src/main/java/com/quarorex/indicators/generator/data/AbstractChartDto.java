package com.quarorex.indicators.generator.data;

/**
 * A named series of chart values of one column type.
 */
public abstract class AbstractChartDto {

    /**
     * The price column a chart holds.
     */
    public enum ChartDtoType {
        OPEN,
        HIGH,
        LOW,
        CLOSE
    }

    private final String name;

    private final ChartDtoType type;

    protected AbstractChartDto(String name, ChartDtoType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public ChartDtoType getType() {
        return type;
    }

}
