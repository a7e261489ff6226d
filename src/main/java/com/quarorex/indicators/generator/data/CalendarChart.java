package com.quarorex.indicators.generator.data;

import com.quarorex.indicators.generator.indicators.common.OperandInterface;

import java.util.Arrays;

/**
 * One column of a base chart: a value for each point in time, oldest first. As an operand it
 * yields its last values.
 */
public class CalendarChart extends AbstractChartDto implements OperandInterface {

    private final long[] time;

    private final float[] data;

    private int size;

    public CalendarChart(String name, long[] time, float[] data, ChartDtoType type) {
        super(name, type);
        this.time = time;
        this.data = data;
        this.size = data.length;
    }

    public float[] getData() {
        return data;
    }

    @Override
    public void initialize(int size) {
        this.size = size;
    }

    @Override
    public float[] getRawValues() {
        return Arrays.copyOfRange(data, data.length - size, data.length);
    }

}
