package sdk.core.impl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Longitudes and latitudes as a bow scale takes them.
 */
public final class LocationFormatter {
    private static final int DECIMALS = 6;

    private LocationFormatter() {
    }

    /**
     * @return whether the text is a decimal number from -180 to 180
     */
    public static boolean isValidCoordinate(String text) {
        if (text == null || !text.trim().matches("[-+]?\\d+(\\.\\d+)?")) {
            return false;
        }
        double value = Double.parseDouble(text.trim());
        return value >= -180 && value <= 180;
    }

    /**
     * @return the coordinate with six decimals, such as "120.100000"
     */
    public static String formatCoordinate(String text) {
        return new BigDecimal(text.trim()).setScale(DECIMALS, RoundingMode.HALF_UP).toPlainString();
    }
}
