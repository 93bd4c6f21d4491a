package sdk.core.impl.config;

import com.qn.device.constant.QNUnit;

/**
 * Maps the public weight-unit codes (QNUnit) to the codes a scale takes.
 */
public final class UnitCodeMapper {
    public static final int SCALE_UNIT_KG = 1;
    public static final int SCALE_UNIT_LB = 2;
    public static final int SCALE_UNIT_JIN = 3;
    public static final int SCALE_UNIT_ST = 4;

    private UnitCodeMapper() {
    }

    /**
     * @return the scale's unit code; kg for a code QNUnit doesn't name
     */
    public static int toScaleUnit(int code) {
        switch (code) {
            case QNUnit.WEIGHT_UNIT_LB:
                return SCALE_UNIT_LB;
            case QNUnit.WEIGHT_UNIT_JIN:
                return SCALE_UNIT_JIN;
            case QNUnit.WEIGHT_UNIT_ST:
                return SCALE_UNIT_ST;
            default:
                return SCALE_UNIT_KG;
        }
    }
}
