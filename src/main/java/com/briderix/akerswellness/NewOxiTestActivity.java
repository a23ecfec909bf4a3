/*
 * Runs the OxiChek breath test screen on top of NewTestActivityBase by supplying its seven
 * instruction steps, title, progress background, screen name and oxi breath configuration through
 * overrides. When the base class reports a calculated score, the score is rounded to the
 * configuration's decimal places and stored in an OxiRecord with app, algorithm, hardware and
 * client details. TempDataHelper saves the record under the oxi results API event. A successful
 * save opens OxiChekActivity, and completedIntent also leads there and finishes this screen.
 */
package com.briderix.akerswellness;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.annotation.DrawableRes;
import android.util.Log;

import com.briderix.akerswellness.model.OxiRecord;
import com.briderix.akerswellness.model.TestInstructionStep;
import com.briderix.akerswellness.model.TestInstructions;
import com.briderix.akerswellness.model.dao.OxiRecordDAO;
import com.briderix.akerswellness.service.AddNewRecordTask;
import com.briderix.akerswellness.service.api.Api;
import com.briderix.akerswellness.util.TempDataHelper;
import com.briderix.akerswellness.util.breathsync.BreathSyncConfiguration;
import com.briderix.akerswellness.util.breathsync.OxiConfiguration;

public class NewOxiTestActivity extends NewTestActivityBase {

    private static final String TAG = "NewOxiTestActivity";

    private static final String SCREEN_NAME = "OxiChekTest";

    /**
     * Static, so the configuration from the first getConfiguration call is shared by every later
     * instance of this activity while the class stays loaded.
     */
    private static BreathSyncConfiguration mConfiguration;

    @Override
    public void initializeComponents() {
        Resources resources = getResources();
        // The seven steps are filled in before super.initializeComponents at the end, so the list
        // is complete when the base class's setup runs. None of them passes the extra flag that
        // the keto screen's eighth step uses.
        testInstructions = new TestInstructions();
        testInstructions.addStep(new TestInstructionStep(resources.getString(R.string.oxi_test_inst_step_1),
                R.drawable.oxichek_step_1));
        testInstructions.addStep(new TestInstructionStep(resources.getString(R.string.oxi_test_inst_step_2),
                R.drawable.oxichek_step_2));
        testInstructions.addStep(new TestInstructionStep(resources.getString(R.string.oxi_test_inst_step_3),
                R.drawable.oxichek_step_3));
        testInstructions.addStep(new TestInstructionStep(resources.getString(R.string.oxi_test_inst_step_4),
                R.drawable.oxichek_step_4));
        testInstructions.addStep(new TestInstructionStep(resources.getString(R.string.oxi_test_inst_step_5),
                R.drawable.oxichek_step_5));
        testInstructions.addStep(new TestInstructionStep(resources.getString(R.string.oxi_test_inst_step_6),
                R.drawable.oxichek_step_6));
        testInstructions.addStep(new TestInstructionStep(resources.getString(R.string.oxi_test_inst_step_7),
                R.drawable.oxichek_step_7));
        super.initializeComponents();
    }

    @Override
    protected void completedIntent() {
        Intent intent = new Intent();
        intent.setClass(this, OxiChekActivity.class);
        // Starts OxiChekActivity, then finish takes this test screen off the back stack before the
        // base class's back animation is applied.
        startActivity(intent);
        finish();
        overrideBackAnim();
    }

    @Override
    @DrawableRes
    protected int getProgressIndicatorBackground() {
        return R.drawable.akers_test_progress_oxi_bg;
    }

    @Override
    protected BreathSyncConfiguration getConfiguration() {
        // Created lazily. The rounding precision and the algorithm version recorded in
        // onScoreCaluclated both come from this object.
        if (mConfiguration == null) {
            mConfiguration = OxiConfiguration.getInstance(this);
        }
        return mConfiguration;
    }

    @Override
    protected void onScoreCaluclated(float score, float quality, float phase, float concentration,
                                     String data, String hardwareVersionOrig) {
        // Left empty if the package lookup throws, so the record is saved with a blank app
        // version.
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the empty version name
        }

        int decimal = getConfiguration().getDecimalPlaces();
        // The stored value is the score rounded to the oxi configuration's decimal count, not the
        // raw score.
        float roundedScore = round(score, decimal);

        OxiRecord newRecord = new OxiRecord();
        newRecord.setData(data);
        newRecord.setAppVersion(version);
        newRecord.setAlgorithmVersion(getConfiguration().getAlgorithmVersion());
        newRecord.setPlatform("Android");
        newRecord.setCalculatedValue(roundedScore);
        newRecord.setClientId(mCurrentClient.getUserId());
        newRecord.setHardwareVersion(hardwareVersionOrig);
        // The timestamp is taken while the record is built, before it is handed off for saving.
        newRecord.setTimestamp(System.currentTimeMillis());

        OxiRecordDAO oxiRecordDao = new OxiRecordDAO(this);
        // The helper receives the DAO, the oxi results event, the callbacks and the record. The
        // callbacks are how this activity learns the outcome of the save.
        TempDataHelper.addNewRecord(this, oxiRecordDao, Api.ApiMethod.POST_RESULTS_OXICHEK_CLIENT_ID.getEvent(),
                new AddNewRecordTask.AddRecordTaskCallbacks() {

                    @Override
                    public void onSuccessAddingNewRecords() {

                        // Opens OxiChekActivity without finishing this one. Unlike the keto
                        // screen, no CheckTempDataReceiver message is sent here.
                        Intent intent = new Intent(getBaseContext(), OxiChekActivity.class);
                        startActivity(intent);
                        Log.d(TAG, "Successfully added new record to db");
                    }

                    @Override
                    public void onFailedAddingNewRecords() {
                        // Failure is only logged, and the activity does not navigate anywhere.
                        Log.e(TAG, "Failed adding new record to db");
                    }
                }, newRecord);
    }

    @Override
    protected int getTitleString() {
        return R.string.new_oxi_test_header_text;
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
