package com.briderix.akerswellness;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.TextView;

import com.briderix.akerswellness.adapters.NewTestInstructionsPageSliderAdapter;
import com.briderix.akerswellness.fragments.NewTestPageFragment;
import com.briderix.akerswellness.model.TestInstructions;
import com.briderix.akerswellness.model.User;
import com.briderix.akerswellness.util.breathsync.BreathSyncConfiguration;
import com.briderix.akerswellness.util.breathsync.BreathSyncMock;

import java.math.BigDecimal;

/**
 * The breath test flow shared by the keto and oxi tests: the instruction pages, a step indicator,
 * and the reading taken when the last page is completed.
 */
public abstract class NewTestActivityBase extends AkersActivity implements NewTestPageFragment.OnTestCompletedListener {

    protected TestInstructions testInstructions;
    /**
     * Read once in onCreate; a later change of client is not seen by this screen.
     */
    protected User mCurrentClient;

    private ViewPager mPager;
    private TextView mStepIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initializeComponents so subclasses can use it there.
        mCurrentClient = checkCurrentClient();
        initializeComponents();
        // Shows the up arrow; up and back both end in completedIntent.
        initializeNavigation();
    }

    /**
     * Subclasses fill testInstructions, then call this.
     */
    @Override
    public void initializeComponents() {
        ((TextView) findViewById(R.id.NewTestTitle)).setText(getTitleString());
        mStepIndicator = (TextView) findViewById(R.id.NewTestStepIndicator);
        mStepIndicator.setBackgroundResource(getProgressIndicatorBackground());
        mPager = (ViewPager) findViewById(R.id.NewTestPager);
        // testInstructions must be set by now.
        mPager.setAdapter(new NewTestInstructionsPageSliderAdapter(getSupportFragmentManager(), testInstructions));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showStep(position);
            }
        });
        // ViewPager does not call onPageSelected for the first page, so the indicator is set here.
        showStep(0);
    }

    private void showStep(int position) {
        // Position counts from 0 and is shown from 1: position 0 of 5 steps shows step 1 of 5.
        mStepIndicator.setText(getString(R.string.new_test_step_indicator, position + 1, testInstructions.getNumSteps()));
    }

    /**
     * Takes a reading from the breath test device. The device is not part of this build: its
     * stand-in, BreathSyncMock, gives a sample reading scored with getConfiguration().
     */
    @Override
    public void completeTest() {
        // Keto data only for NewKetoTestActivity; every other subclass gets oxi data.
        BreathSyncMock.MockedCompletedTest test = this instanceof NewKetoTestActivity
                ? BreathSyncMock.provideSampleKetoTestData(getConfiguration())
                : BreathSyncMock.provideSampleOxiTestData(getConfiguration());
        // Quality, phase and concentration are passed as 0.
        onScoreCaluclated(test.finalScore, 0f, 0f, 0f, test.rawData, test.hardwareVersion);
    }

    @Override
    public void onTimerStarted() {
    }

    /**
     * The wait is over, so the next instruction is shown.
     */
    @Override
    public void onTimerCompleted() {
        // On the last page this stays put, as ViewPager clamps the index to the last page.
        mPager.setCurrentItem(mPager.getCurrentItem() + 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            completedIntent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called; completedIntent decides where the screen goes.
        completedIntent();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_new_test;
    }

    /**
     * Rounds half up to the given number of decimals.
     */
    protected float round(float value, int decimals) {
        // Going through Float.toString rounds the printed decimal: 2.675f with 2 decimals gives
        // 2.68, while the float's exact binary value would give 2.67.
        return new BigDecimal(Float.toString(value)).setScale(decimals, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    protected abstract void completedIntent();

    protected abstract int getProgressIndicatorBackground();

    protected abstract BreathSyncConfiguration getConfiguration();

    protected abstract void onScoreCaluclated(float score, float quality, float phase, float concentration, String data, String hardwareVersionOrig);

    protected abstract int getTitleString();
}
