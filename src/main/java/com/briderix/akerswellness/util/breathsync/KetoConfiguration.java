/*
 * Supplies the Keto calibration. getInstance returns the configuration saved through
 * ConfigurationDAO when there is one, and otherwise builds this class from the constants below.
 * The constructor is private, so these defaults can only be reached through getInstance.
 */
package com.briderix.akerswellness.util.breathsync;

import android.content.Context;

import com.briderix.akerswellness.database.IConfigurationDAO;

public class KetoConfiguration extends BreathSyncConfiguration {

    public static final int ALGORITHM_VERSION = 1;
    public static final int TEST_COUNT = 10;
    public static final int DECIMAL = 1;
    public static final float MAX_SCORE = 2f;
    public static final float MIN_SCORE = 0f;
    public static final boolean NORMALIZE = false;

    /**
     * The three channel weights are equal and sum to 0.999, not exactly 1.
     */
    public static final float RED_WEIGHT = .333f;
    public static final float RED_SLOPE = -0.0333f;
    public static final float RED_INT = 7.7f;

    public static final float GREEN_WEIGHT = .333f;
    public static final float GREEN_SLOPE = -0.0145f;
    public static final float GREEN_INT = 4.4855f;

    public static final float BLUE_WEIGHT = .333f;
    public static final float BLUE_SLOPE = -0.0066f;
    public static final float BLUE_INT= 4.6457f;

    /**
     * Sets the default calibration for the Keto sensor channels
     */
    private KetoConfiguration() {
        setNormalize(NORMALIZE);
        setInterceptsAndSlopes(RED_SLOPE, RED_INT, GREEN_SLOPE, GREEN_INT, BLUE_SLOPE, BLUE_INT);
        setWeights(RED_WEIGHT, GREEN_WEIGHT, BLUE_WEIGHT);
        setMinMaxValues(MIN_SCORE, MAX_SCORE);
        setTestCount(TEST_COUNT);
        setDecimalPlaces(DECIMAL);
        setAlgorithmVersion(ALGORITHM_VERSION);
    }

    /**
     * The result is a KetoConfiguration only when nothing is stored. The defaults are not written
     * to the database here, so every call repeats the lookup until a configuration is saved.
     */
    public static BreathSyncConfiguration getInstance(Context context) {
        final IConfigurationDAO configurationDAO = ConfigurationDAO.getInstance(context);
        BreathSyncConfiguration configuration = configurationDAO.loadKetoConfiguration();
        if (configuration == null) {
            configuration = new KetoConfiguration();
        }
        return configuration;
    }
}
