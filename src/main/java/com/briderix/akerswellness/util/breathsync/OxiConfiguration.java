/*
 * Supplies the Oxi calibration. getInstance returns the configuration saved through
 * ConfigurationDAO when there is one, and otherwise builds this class from the constants below.
 * The constructor is private, so these defaults can only be reached through getInstance.
 */
package com.briderix.akerswellness.util.breathsync;

import android.content.Context;

import com.briderix.akerswellness.database.IConfigurationDAO;

public class OxiConfiguration extends BreathSyncConfiguration {
    public static final int ALGORITHM_VERSION = 1;
    public static final int TEST_COUNT = 10;
    public static final int DECIMAL = 0;
    /**
     * Scores range from 0 to 1000 with no decimal places, and normalize is on, unlike the Keto
     * defaults.
     */
    public static final float MAX_SCORE = 1000.0f;
    public static final float MIN_SCORE = 0.0f;
    public static final boolean NORMALIZE = true;

    /**
     * Red has weight 0, while green and blue take 0.5 each, so the weights sum to exactly 1.
     */
    public static final float RED_WEIGHT = 0f;
    public static final float RED_SLOPE = 1f;
    public static final float RED_INT = 0f;

    public static final float GREEN_WEIGHT = 0.5f;
    public static final float GREEN_SLOPE = -19220f;
    public static final float GREEN_INT = 4769.7f;

    public static final float BLUE_WEIGHT = 0.5f;
    public static final float BLUE_SLOPE = 17108f;
    public static final float BLUE_INT= -9808.1f;

    /**
     * Sets the default calibration for the Oxi sensor channels
     */
    private OxiConfiguration() {
        setNormalize(NORMALIZE);
        setInterceptsAndSlopes(RED_SLOPE, RED_INT, GREEN_SLOPE, GREEN_INT, BLUE_SLOPE, BLUE_INT);
        setWeights(RED_WEIGHT, GREEN_WEIGHT, BLUE_WEIGHT);
        setMinMaxValues(MIN_SCORE, MAX_SCORE);
        setTestCount(TEST_COUNT);
        setDecimalPlaces(DECIMAL);
        setAlgorithmVersion(ALGORITHM_VERSION);
    }

    /**
     * The result is an OxiConfiguration only when nothing is stored; the defaults are not saved,
     * so every call queries the database again.
     */
    public static BreathSyncConfiguration getInstance(Context context) {
        final IConfigurationDAO configurationDAO = ConfigurationDAO.getInstance(context);
        BreathSyncConfiguration configuration = configurationDAO.loadOxiConfiguration();
        if (configuration == null) {
            configuration = new OxiConfiguration();
        }
        return configuration;
    }
}
