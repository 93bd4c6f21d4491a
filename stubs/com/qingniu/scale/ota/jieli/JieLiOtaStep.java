package com.qingniu.scale.ota.jieli;

/**
 * Stand-in for the maker's OTA library (not available): the two parts of a firmware transfer.
 */
public enum JieLiOtaStep {
    FIRST,
    SECOND
}
