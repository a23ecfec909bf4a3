package com.briderix.akerswellness.util.breathsync;

/**
 * The calculation engine for the BreathSync test.
 * This class will take a configuration object and R,G,B values,
 * and then return a single calculated score.
 * Note: all advanced formatting is controlled by the configuration.
 * This class's sole purpose is to follow the instructions provided by
 * the configuration and return a score clamped to its min/max range.
 */
public final class BreathSyncCalculator {

    /**
     * Returns a score clamped to the configuration's min and max.
     */
    public static float calculateScore(BreathSyncConfiguration config, float red, float green, float blue) {

        boolean normalize = config.isNormalize();

        float minValue = config.getMinScore();
        float maxValue = config.getMaxScore();

        //Optionally normalize the RGB data:
        float totalColorValue = red + green + blue;
        // Normalizing turns each channel into its share of the total, e.g. 440, 550, 1650 gives
        // red 440/2640, about 0.167.
        float r = normalize ? red / totalColorValue : red;
        float g = normalize ? green / totalColorValue : green;
        float b = normalize ? blue / totalColorValue : blue;

        //Step 0 - A zero total counts as all-zero sensor values
        if (totalColorValue == 0) {
            // A zero total would make the normalized values NaN from 0/0; this forces them to zero
            // so the score is the weighted intercepts.
            r = 0;
            g = 0;
            b = 0;
        }

        //Step 1- Calculate color percentages using the slope-intercept form
        float redPercent = (config.getRedSlope() * r) + config.getRedIntercept();
        float greenPercent = (config.getGreenSlope() * g) + config.getGreenIntercept();
        float bluePercent = (config.getBlueSlope() * b) + config.getBlueIntercept();

        //Step 2- Multiply each color percentage by its corresponding weight:
        float finalScore = (redPercent * config.getRedWeight()) +
                (greenPercent * config.getGreenWeight()) +
                (bluePercent * config.getBlueWeight());

        //Stop outliers from falling outside the min/max range
        // 1- Start with finalScore's maximum value vs minValue
        finalScore = Math.max(minValue, finalScore);
        // 2- Take lower value of calculated finalScore (using previous line) vs maxValue
        finalScore = Math.min(maxValue, finalScore);

        return finalScore;
    }
}
