package com.qn.device.constant;

/**
 * The buzzer setting for a user-managed scale: DEFAULT leaves the scale's own setting.
 */
public enum QNBuzzerMode {
    DEFAULT,
    CLOSE,
    OPEN
}
