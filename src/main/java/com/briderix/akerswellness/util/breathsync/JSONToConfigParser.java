/*
 * Converts between BreathSyncConfiguration objects and JSON using the org.json library. The
 * reading path parses JSON text and selects the nested object stored under the given list
 * identifier. It then requires all fifteen calibration keys and copies them into a new
 * configuration. The writing path uses the same key names but produces a flat object that is not
 * nested under an identifier. That output must be wrapped under a key before the reading methods
 * can read it back.
 */
package com.briderix.akerswellness.util.breathsync;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONToConfigParser {
    /**
     * Top-level keys for the listIdentifier parameter; the Oxi value is OXY, which differs from
     * the OXI row identifier that ConfigurationDAO uses.
     */
    public static final String KETO = "KETO";
    public static final String OXI = "OXY";

    private static final String RED_SLOPE_KEY = "redSlope";
    private static final String RED_INTERCEPT_KEY = "redIntercept";
    private static final String RED_WEIGHT_KEY = "redWeight";
    private static final String GREEN_SLOPE_KEY = "greenSlope";
    private static final String GREEN_INTERCEPT_KEY = "greenIntercept";
    private static final String GREEN_WEIGHT_KEY = "greenWeight";
    private static final String BLUE_SLOPE_KEY = "blueSlope";
    private static final String BLUE_INTERCEPT_KEY = "blueIntercept";
    private static final String BLUE_WEIGHT_KEY = "blueWeight";
    private static final String TEST_COUNT_KEY = "testCount";
    private static final String DECIMAL_PLACES_KEY = "decimalPlaces";
    private static final String MAX_SCORE_KEY = "maxScore";
    private static final String MIN_SCORE_KEY = "minScore";
    private static final String NORMALIZE_KEY = "normalize";
    private static final String ALGORITHM_VERSION_KEY = "algorithmVersion";


    /**
     * The JSONObject constructor throws JSONException when the text is not a valid JSON object, so
     * malformed input fails before any key is read.
     */
    public static BreathSyncConfiguration parse(String json, final String listIdentifier) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        return parse(jsonObject, listIdentifier);
    }

    public static BreathSyncConfiguration parse(JSONObject jsonObject, final String listIdentifier) throws JSONException {
        BreathSyncConfiguration breathSyncConfiguration;

        // Replaces the parameter with the nested object; getJSONObject throws JSONException if the
        // key is missing or its value is not an object.
        jsonObject = jsonObject.getJSONObject(listIdentifier);

        // Each getter throws JSONException when its key is missing or its value cannot be
        // converted, so one absent field rejects the whole configuration instead of leaving a
        // default.
        boolean normalize = jsonObject.getBoolean(NORMALIZE_KEY);
        // Values are read as double and narrowed to float, so a value such as 4769.7 is kept as
        // the nearest float, not exactly.
        float redIntercept = (float) jsonObject.getDouble(RED_INTERCEPT_KEY);
        float redSlope = (float) jsonObject.getDouble(RED_SLOPE_KEY);
        float greenIntercept = (float) jsonObject.getDouble(GREEN_INTERCEPT_KEY);
        float greenSlope = (float) jsonObject.getDouble(GREEN_SLOPE_KEY);
        float blueIntercept = (float) jsonObject.getDouble(BLUE_INTERCEPT_KEY);
        float blueSlope = (float) jsonObject.getDouble(BLUE_SLOPE_KEY);
        float redWeight = (float) jsonObject.getDouble(RED_WEIGHT_KEY);
        float greenWeight = (float) jsonObject.getDouble(GREEN_WEIGHT_KEY);
        float blueWeight = (float) jsonObject.getDouble(BLUE_WEIGHT_KEY);
        float minScore = (float) jsonObject.getDouble(MIN_SCORE_KEY);
        float maxScore = (float) jsonObject.getDouble(MAX_SCORE_KEY);
        int testCount = jsonObject.getInt(TEST_COUNT_KEY);
        int decimalPlaces = jsonObject.getInt(DECIMAL_PLACES_KEY);
        int algorithmVersion = jsonObject.getInt(ALGORITHM_VERSION_KEY);

        breathSyncConfiguration = new BreathSyncConfiguration();

        breathSyncConfiguration.setNormalize(normalize);
        breathSyncConfiguration.setInterceptsAndSlopes(redSlope, redIntercept, greenSlope, greenIntercept, blueSlope, blueIntercept);
        breathSyncConfiguration.setWeights(redWeight, greenWeight, blueWeight);
        breathSyncConfiguration.setMinMaxValues(minScore, maxScore);
        breathSyncConfiguration.setTestCount(testCount);
        breathSyncConfiguration.setDecimalPlaces(decimalPlaces);
        breathSyncConfiguration.setAlgorithmVersion(algorithmVersion);

        return breathSyncConfiguration;
    }

    /**
     * Produces a flat object with the same fifteen keys. Floats are widened to double when put, so
     * .333f appears as about 0.33300000429 rather than 0.333.
     */
    public static JSONObject parse(BreathSyncConfiguration streamConfiguration) {
        JSONObject configuration = new JSONObject();

        try {
            configuration.put(NORMALIZE_KEY, streamConfiguration.isNormalize());
            configuration.put(RED_INTERCEPT_KEY, streamConfiguration.getRedIntercept());
            configuration.put(RED_SLOPE_KEY, streamConfiguration.getRedSlope());
            configuration.put(GREEN_INTERCEPT_KEY, streamConfiguration.getGreenIntercept());
            configuration.put(GREEN_SLOPE_KEY, streamConfiguration.getGreenSlope());
            configuration.put(BLUE_INTERCEPT_KEY, streamConfiguration.getBlueIntercept());
            configuration.put(BLUE_SLOPE_KEY, streamConfiguration.getBlueSlope());
            configuration.put(RED_WEIGHT_KEY, streamConfiguration.getRedWeight());
            configuration.put(GREEN_WEIGHT_KEY, streamConfiguration.getGreenWeight());
            configuration.put(BLUE_WEIGHT_KEY, streamConfiguration.getBlueWeight());
            configuration.put(MIN_SCORE_KEY, streamConfiguration.getMinScore());
            configuration.put(MAX_SCORE_KEY, streamConfiguration.getMaxScore());
            configuration.put(TEST_COUNT_KEY, streamConfiguration.getTestCount());
            configuration.put(DECIMAL_PLACES_KEY, streamConfiguration.getDecimalPlaces());
            configuration.put(ALGORITHM_VERSION_KEY, streamConfiguration.getAlgorithmVersion());
        } catch (JSONException e) {
            // put throws for non-finite numbers such as NaN; the error is only logged, and the
            // partly filled object is still returned.
            Log.e(JSONToConfigParser.class.getName(), "Error when converting from BreathSyncConfiguration to JSON", e);
        }

        return configuration;
    }
}
