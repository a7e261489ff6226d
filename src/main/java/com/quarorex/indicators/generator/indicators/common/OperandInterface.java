package com.quarorex.indicators.generator.indicators.common;

/**
 * A rule token that yields one value a row.
 */
public interface OperandInterface extends RuleTokenInterface {

    String getName();

    /**
     * Computes the values of the last size rows.
     */
    void initialize(int size);

    float[] getRawValues();

}
