package com.qingniu.scale.decoder.utils;

/**
 * Stand-in for the maker's scale library (not available): the unit byte that an enhanced
 * broadcast carries for each public weight-unit code (0 kg, 1 lb, 2 jin, 3 st): one bit per
 * unit, kg for an unknown code.
 */
public final class UnitTransform {
    private UnitTransform() {
    }

    public static int bleToBroadcast(int unit) {
        return unit >= 0 && unit <= 3 ? 1 << unit : 1;
    }
}
