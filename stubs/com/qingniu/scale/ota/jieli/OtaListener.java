package com.qingniu.scale.ota.jieli;

import com.qingniu.scale.model.BleScale;

/**
 * Stand-in for the maker's OTA library (not available): the course of a firmware transfer.
 */
public interface OtaListener {
    void onOtaStart(BleScale bleScale);

    void onOtaUpgrading(BleScale bleScale);

    void onOtaProgress(BleScale bleScale, int progress, JieLiOtaStep step);

    void onOtaFail(BleScale bleScale, int code);

    void onOtaEnd(BleScale bleScale);
}
