package com.quarorex.indicators.generator.indicators;

import com.quarorex.indicators.generator.indicators.common.OperandInterface;

/**
 * <metadata>
 *   <name>SMA</name>
 *   <description>A simple moving average (SMA) calculates the average of a selected range of prices by the number of periods in that range.</description>
 *   <limitation>The SMA relies too heavily on outdated data since it treats the 10th or 200th periods's impact just as much as the first or second.</limitation>
 *   <parameters>
 *     <parameter><name>n</name><description>number of periods</description></parameter>
 *     <parameter><name>m</name><description>dummy</description></parameter>
 *   </parameters>
 *   <basechart>single/group</basechart>
 *   <example>sma(close(source)[n_start:n_end][m_start:m_end]</example>
 *   <author>indicator.author@mail.example</author>
 * </metadata>
 */
public class SMA implements OperandInterface {

    private final String name;

    private final OperandInterface input;

    private final int periods;

    private float[] values = new float[0];

    public SMA(String name, OperandInterface input, int periods) {
        this.name = name;
        this.input = input;
        this.periods = periods;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Each value is the mean of the input's last n values up to its row; NaN while fewer than n
     * rows precede it.
     */
    @Override
    public void initialize(int size) {
        input.initialize(size);
        float[] source = input.getRawValues();
        values = new float[size];
        for (int i = 0; i < size; i++) {
            if (i + 1 < periods) {
                values[i] = Float.NaN;
                continue;
            }
            double sum = 0;
            for (int j = i + 1 - periods; j <= i; j++) {
                sum += source[j];
            }
            values[i] = (float) (sum / periods);
        }
    }

    @Override
    public float[] getRawValues() {
        return values;
    }

}
