package com.qn.device.listener;

/**
 * Receives the CheckStatus code and message of a call.
 */
public interface QNResultCallback {
    void onResult(int code, String msg);
}
