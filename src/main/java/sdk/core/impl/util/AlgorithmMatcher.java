package sdk.core.impl.util;

import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

/**
 * Chooses the algorithm for a user.
 * <p>
 * matchAlgorithm: 0 (the device's default) for SHAPE_NONE with GOAL_NONE, -1 for a pair it
 * doesn't know.
 * <p>
 * toUserScaleAlgorithm: a user-managed scale runs the chosen algorithm for a normal user and its
 * athlete algorithm, ATHLETE_ALGORITHM, for an athlete (athlete type 1).
 */
public final class AlgorithmMatcher {
    public static final int ATHLETE_ALGORITHM = 2;

    private AlgorithmMatcher() {
    }

    public static int matchAlgorithm(UserShape shape, UserGoal goal) {
        return shape == UserShape.SHAPE_NONE && goal == UserGoal.GOAL_NONE ? 0 : -1;
    }

    public static int toUserScaleAlgorithm(int athleteType, int algorithm) {
        return athleteType == 1 ? ATHLETE_ALGORITHM : algorithm;
    }
}
