package com.qn.device.constant;

/**
 * The phone's Bluetooth state. Callers of getCurSystemBleState get the ordinal, so the order
 * stays as it is.
 */
public enum QNBLEState {
    Unknown,
    Unsupported,
    Unauthiorized,
    PoweredOff,
    PoweredOn
}
