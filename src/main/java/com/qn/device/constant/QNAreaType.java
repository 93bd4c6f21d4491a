package com.qn.device.constant;

/**
 * The area a user lives in; Asia gets its own fat grades and physique calculation.
 */
public enum QNAreaType {
    AreaTypeAsia(1);

    private final int code;

    QNAreaType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
