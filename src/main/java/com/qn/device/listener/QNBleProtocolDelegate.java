package com.qn.device.listener;

/**
 * Handed in by an app that runs the scale protocol over its own Bluetooth stack; the protocol
 * handler holds it.
 */
public interface QNBleProtocolDelegate {
}
