/*
 * Runs the breath ketone test screen on top of NewTestActivityBase by supplying the pieces it asks
 * for through overrides: nine instruction steps, the title, the progress background, the screen
 * name and the keto breath configuration. When the base class reports a calculated score, the
 * score is rounded to the configuration's decimal places and packed into a KetoRecord with app,
 * algorithm, hardware and client details. TempDataHelper then stores the record under the keto
 * results API event. A successful save opens KetoChekActivity and signals CheckTempDataReceiver,
 * and completedIntent also leads to that screen.
 */
package com.briderix.akerswellness;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.briderix.akerswellness.model.KetoRecord;
import com.briderix.akerswellness.model.TestInstructionStep;
import com.briderix.akerswellness.model.TestInstructions;
import com.briderix.akerswellness.model.dao.KetoRecordDAO;
import com.briderix.akerswellness.service.AddNewRecordTask;
import com.briderix.akerswellness.service.CheckTempDataReceiver;
import com.briderix.akerswellness.service.api.Api;
import com.briderix.akerswellness.util.TempDataHelper;
import com.briderix.akerswellness.util.breathsync.BreathSyncConfiguration;
import com.briderix.akerswellness.util.breathsync.KetoConfiguration;

public class NewKetoTestActivity extends NewTestActivityBase {

    private static final String TAG = "NewKetoTestActivity";

    private static final String SCREEN_NAME = "KetoChekTest";

    /**
     * Static, so the configuration fetched by the first getConfiguration call is reused by every
     * later instance of this activity for as long as the class stays loaded.
     */
    private static BreathSyncConfiguration mConfiguration;

    @Override
    public void initializeComponents() {
        Resources resources = getResources();
        // The steps are added before super.initializeComponents at the end, so the list is
        // complete when the base class's own setup runs. The order of the addStep calls is the
        // order of the steps.
        testInstructions = new TestInstructions();
        testInstructions.addStep(new TestInstructionStep(resources.getString(R.string.keto_test_inst_step_1),
                R.drawable.ketochek_step_1));
        testInstructions.addStep(new TestInstructionStep(resources.getString(R.string.keto_test_inst_step_2),
                R.drawable.ketochek_step_2));
        testInstructions.addStep(new TestInstructionStep(resources.getString(R.string.keto_test_inst_step_3),
                R.drawable.ketochek_step_3));
        testInstructions.addStep(new TestInstructionStep(resources.getString(R.string.keto_test_inst_step_4),
                R.drawable.ketochek_step_4));
        testInstructions.addStep(new TestInstructionStep(resources.getString(R.string.keto_test_inst_step_5),
                R.drawable.ketochek_step_5));
        testInstructions.addStep(new TestInstructionStep(resources.getString(R.string.keto_test_inst_step_6),
                R.drawable.ketochek_step_6));
        testInstructions.addStep(new TestInstructionStep(resources.getString(R.string.keto_test_inst_step_7),
                R.drawable.ketochek_step_7));
        // Only the eighth step passes the extra true flag to TestInstructionStep.
        testInstructions.addStep(new TestInstructionStep(resources.getString(R.string.keto_test_inst_step_8),
                R.drawable.ketochek_step_8, true));
        testInstructions.addStep(new TestInstructionStep(resources.getString(R.string.keto_test_inst_step_9),
                R.drawable.ketochek_step_9));

        super.initializeComponents();
    }

    @Override
    protected void completedIntent() {
        Intent intent = new Intent();
        intent.setClass(this, KetoChekActivity.class);
        // Launches the results screen, then finish takes this test screen off the back stack, then
        // the base class's back animation is applied to the transition.
        startActivity(intent);
        finish();
        overrideBackAnim();
    }

    @Override
    protected int getProgressIndicatorBackground() {
        return R.drawable.akers_test_progress_keto_bg;
    }

    @Override
    protected BreathSyncConfiguration getConfiguration() {
        // Fetched lazily on first use. In onScoreCaluclated, both the rounding precision and the
        // record's algorithm version come through this getter.
        if (mConfiguration == null) {
            mConfiguration = KetoConfiguration.getInstance(this);
        }
        return mConfiguration;
    }

    @Override
    protected void onScoreCaluclated(float score, float quality, float phase, float concentration, String data, String hardwareVersionOrig) {
        // Stays empty if the package lookup throws, so the record is still saved with a blank app
        // version instead of the save being abandoned.
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the empty version name
        }

        int decimal = getConfiguration().getDecimalPlaces();
        // The record stores this rounded value, using the keto configuration's decimal count,
        // instead of the raw score.
        float roundedScore = round(score, decimal);

        KetoRecord newRecord = new KetoRecord();
        newRecord.setData(data);
        newRecord.setAppVersion(version);
        newRecord.setPlatform("Android");
        newRecord.setAlgorithmVersion(getConfiguration().getAlgorithmVersion());
        newRecord.setCalculatedValue(roundedScore);
        newRecord.setClientId(mCurrentClient.getUserId());
        newRecord.setHardwareVersion(hardwareVersionOrig);
        // The timestamp is taken while the record is built, before it is handed off for saving.
        newRecord.setTimestamp(System.currentTimeMillis());

        KetoRecordDAO ketoRecordDao = new KetoRecordDAO(this);

        // The helper receives the DAO, the keto results event, the callbacks and the record. The
        // callbacks are the only way this activity learns whether the save worked.
        TempDataHelper.addNewRecord(this, ketoRecordDao, Api.ApiMethod.POST_RESULTS_KETOCHEK_CLIENT_ID.getEvent(),
                new AddNewRecordTask.AddRecordTaskCallbacks() {

                    @Override
                    public void onSuccessAddingNewRecords() {

                        // Opens KetoChekActivity without finishing this activity, unlike
                        // completedIntent.
                        Intent intent = new Intent(getBaseContext(), KetoChekActivity.class);
                        startActivity(intent);
                        Log.d(TAG, "Successfully added new record to db");

                        // Signals CheckTempDataReceiver only after a successful local save.
                        CheckTempDataReceiver.sendCheckTempDataMessage(NewKetoTestActivity.this);
                    }

                    @Override
                    public void onFailedAddingNewRecords() {
                        // On failure only a log line is written, and the activity does not
                        // navigate anywhere.
                        Log.e(TAG, "Failed adding new record to db");
                    }
                }, newRecord);
    }

    @Override
    protected int getTitleString() {
        return R.string.new_keto_test_header_text;
    }

    @Override
    public void completeTest() {
        super.completeTest();
    }

    @Override
    protected String getScreenName() {
        return SCREEN_NAME;
    }
}
