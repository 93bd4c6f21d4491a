package com.qingniu.scale.model.vaconfig;

/**
 * Stand-in for the maker's scale library (not available): the buzzer setting sent to a VA scale.
 */
public enum Buzzer {
    NO_SET,
    ENABLE,
    DISABLE
}
