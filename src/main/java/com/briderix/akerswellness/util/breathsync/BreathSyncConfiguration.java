/*
 * Holds the calibration that BreathSyncCalculator.calculateScore reads: a normalize flag, a slope
 * and intercept per color, a weight per color and the min/max clamp, plus test count, decimal
 * places and algorithm version. Setters are protected, so only this package or subclasses fill it,
 * while getters are public. Until set, every number is zero and normalize is false, so the
 * calculator yields 0: each channel and the weighted sum come to 0, then clamp to the range 0 to
 * 0.
 */
package com.briderix.akerswellness.util.breathsync;

import java.util.Locale;

public class BreathSyncConfiguration {

    //algorithm version of the data
    private int mAlgorithmVersion;
    //how many tests per data set
    private int mTestCount;
    //the number of decimal places to display
    private int mDecimalPlaces;

    private boolean mNormalize;
    private float mRedIntercept;
    private float mRedSlope;
    private float mGreenIntercept;
    private float mGreenSlope;
    private float mBlueIntercept;
    private float mBlueSlope;
    private float mRedWeight;
    private float mGreenWeight;
    private float mBlueWeight;
    private float mMinScore;
    private float mMaxScore;

    /**
     * Builds the pattern from mDecimalPlaces, e.g. 2 gives "%.2f" and 3.14159 becomes "3.14"; the
     * default locale picks the decimal separator, so it may print "3,14" instead.
     */
    public String getCalculatedValueAsString(double calculatedValue)
    {
        return String.format(Locale.getDefault(), "%." + String.valueOf(mDecimalPlaces) + "f", calculatedValue);
    }

    protected void setNormalize(boolean b) {
        this.mNormalize = b;
    }

    /**
     * Arguments come as slope then intercept for each color; the Y arguments are the intercepts,
     * applied as slope * value + intercept.
     */
    protected void setInterceptsAndSlopes(float redSlope, float redY, float greenSlope, float greenY, float blueSlope, float blueY) {
        this.mRedIntercept = redY;
        this.mRedSlope = redSlope;

        this.mGreenIntercept = greenY;
        this.mGreenSlope = greenSlope;

        this.mBlueIntercept = blueY;
        this.mBlueSlope = blueSlope;
    }

    protected void setWeights(float redWeight, float greenWeight, float blueWeight) {
        this.mRedWeight = redWeight;
        this.mGreenWeight = greenWeight;
        this.mBlueWeight = blueWeight;
    }

    /**
     * The calculator raises a score to min first and then lowers it to max, so if min exceeds max
     * every score comes out as max.
     */
    protected void setMinMaxValues(float min, float max){
        this.mMinScore = min;
        this.mMaxScore = max;
    }

    protected void setTestCount(int count){ this.mTestCount = count;}

    protected void setDecimalPlaces(int decimalPlaces){ this.mDecimalPlaces = decimalPlaces;}

    protected void setAlgorithmVersion(int version){ this.mAlgorithmVersion = version;}

    public boolean isNormalize() {
        return mNormalize;
    }

    public float getRedIntercept() {
        return mRedIntercept;
    }

    public float getRedSlope() {
        return mRedSlope;
    }

    public float getGreenIntercept() {
        return mGreenIntercept;
    }

    public float getGreenSlope() {
        return mGreenSlope;
    }

    public float getBlueIntercept() {
        return mBlueIntercept;
    }

    public float getBlueSlope() {
        return mBlueSlope;
    }

    public float getRedWeight() {
        return mRedWeight;
    }

    public float getGreenWeight() {
        return mGreenWeight;
    }

    public float getBlueWeight() {
        return mBlueWeight;
    }

    public float getMinScore() {
        return mMinScore;
    }

    public float getMaxScore() {
        return mMaxScore;
    }

    public int getTestCount(){ return mTestCount;}

    public int getDecimalPlaces(){ return mDecimalPlaces;}

    public int getAlgorithmVersion(){ return mAlgorithmVersion;}
}
