package sdk.core.impl.util;

import java.util.Locale;

import sdk.core.impl.config.UnitCodeMapper;

/**
 * Weights from kilograms to a scale unit (UnitCodeMapper's codes): 1 kg is 2.2046226 lb, 2 jin
 * and 0.157473 st.
 */
public final class WeightUtils {
    private WeightUtils() {
    }

    /**
     * @return the weight in the unit, to one decimal
     */
    public static double convertWeight(double kg, int scaleUnit) {
        double value;
        switch (scaleUnit) {
            case UnitCodeMapper.SCALE_UNIT_LB:
                value = kg * 2.2046226;
                break;
            case UnitCodeMapper.SCALE_UNIT_JIN:
                value = kg * 2;
                break;
            case UnitCodeMapper.SCALE_UNIT_ST:
                value = kg * 0.157473;
                break;
            default:
                value = kg;
        }
        return Math.round(value * 10) / 10.0;
    }

    /**
     * @return the weight in the unit with the unit's name, such as "154.3lb"
     */
    public static String formatWeight(double kg, int scaleUnit) {
        String name;
        switch (scaleUnit) {
            case UnitCodeMapper.SCALE_UNIT_LB:
                name = "lb";
                break;
            case UnitCodeMapper.SCALE_UNIT_JIN:
                name = "jin";
                break;
            case UnitCodeMapper.SCALE_UNIT_ST:
                name = "st";
                break;
            default:
                name = "kg";
        }
        return String.format(Locale.US, "%.1f%s", convertWeight(kg, scaleUnit), name);
    }
}
