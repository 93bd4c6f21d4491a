package com.qn.device.constant;

/**
 * The user's body shape, which together with the goal chooses the algorithm.
 */
public enum UserShape {
    SHAPE_NONE(0);

    private final int code;

    UserShape(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
