package com.qn.device.constant;

/**
 * The user's fitness goal, which together with the shape chooses the algorithm.
 */
public enum UserGoal {
    GOAL_NONE(0);

    private final int code;

    UserGoal(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
