package com.quarorex.indicators.generator.indicators.common;

/**
 * A part of a parsed trading rule.
 */
public interface RuleTokenInterface {
}
