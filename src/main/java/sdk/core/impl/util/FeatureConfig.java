package sdk.core.impl.util;

/**
 * The features the accepted config file switches on.
 */
public final class FeatureConfig {
    private FeatureConfig() {
    }

    public static boolean supportsPhysique() {
        return SdkInfo.physiqueCalculation;
    }
}
