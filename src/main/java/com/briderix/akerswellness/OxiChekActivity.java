/*
 * Shows a client's past oxi test results as a line chart, together with the latest value and its
 * date, and opens either a new-test screen or an explanation screen. onCreate loads the shared
 * configuration, builds the views and resolves the current client. onStart restarts a loader keyed
 * by that client's id, and onLoadFinished turns each record into a date-labelled chart point,
 * fills the latest-result texts from the last record and starts the chart animation. The
 * configuration sets both the chart's Y scale and the formatting of the latest value, so it must
 * exist before the views are built.
 */
package com.briderix.akerswellness;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briderix.akerswellness.model.Record;
import com.briderix.akerswellness.model.User;
import com.briderix.akerswellness.model.loaders.OxiRecordLoader;
import com.briderix.akerswellness.model.loaders.RecordLoaderResult;
import com.briderix.akerswellness.service.CheckTempDataReceiver;
import com.briderix.akerswellness.util.breathsync.BreathSyncConfiguration;
import com.briderix.akerswellness.util.breathsync.OxiConfiguration;
import com.briderix.graph.Chart;
import com.briderix.graph.DataPoint;
import com.briderix.graph.DataSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activity to display past records for Oxi
 * Has button to add a new Oxi test.
 * Has button to display explanation of Oxi test
 *
 */
public class OxiChekActivity extends AkersActivity implements LoaderManager.LoaderCallbacks<RecordLoaderResult> {

    private static final String SCREEN_NAME = "OxiChekRecord";

    /**
     * Identifies the record loader; onLoadFinished acts only on results that carry this id.
     */
    private static final int LOADER_ID = 1;
    private LoaderManager.LoaderCallbacks<RecordLoaderResult> mLoaderCallbacks;
    private User mCurrentClient;


    /**
     * Holds the most recent loader result until onLoaderReset drops it.
     */
    private RecordLoaderResult mOxiRecordData;
    private List<DataSet> mDataSets;
    private List<DataPoint> mOxiDataPoints;
    private Chart mLineGraph;
    private ProgressBar mProgressBar;
    private Animation mFadeAnimation;
    private TextView mLatestResultValue;
    private TextView mLatestTestOnTxt;

    private Button mNewTest;
    private Button mTestInfo;
    private View mTestResultContainer;

    /**
     * Supplies the score range for the chart and the text form of a calculated value; initGraph
     * reads it, so it is assigned before initializeComponents.
     */
    private BreathSyncConfiguration config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        config = OxiConfiguration.getInstance(OxiChekActivity.this);
        initializeComponents();
        initializeNavigation();
        // Must be set before onStart, because onCreateLoader reads this client's user id when the
        // loader is restarted there.
        mCurrentClient = checkCurrentClient();


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from the new-test screen queries the records again.
        initLoaderForGraphData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLineGraph.stopAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CheckTempDataReceiver.sendCheckTempDataMessage(OxiChekActivity.this);
    }

    @Override
    public void initializeComponents() {
        mProgressBar = (ProgressBar) findViewById(R.id.OxiResultsProgressBar);

        mFadeAnimation = AnimationUtils.loadAnimation(OxiChekActivity.this, android.R.anim.fade_in);

        initGraph();

        mLatestResultValue = (TextView) findViewById(R.id.TestLatestTestResult);
        mLatestTestOnTxt = (TextView) findViewById(R.id.OxiLatestTest);
        // Shows the label with an empty date until the first load supplies one.
        mLatestTestOnTxt.setText(getString(R.string.oxi_latest_test_label, ""));

        mNewTest = (Button) findViewById(R.id.OxiBtnNewTest);
        mNewTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getBaseContext(), NewOxiTestActivity.class));
                overrideForwardAnim();
            }
        });

        mTestInfo = (Button) findViewById(R.id.OxiBtnTestInfo);
        mTestInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(OxiChekActivity.this, OxiTestInfoActivity.class);
                startActivity(intent);
                overrideForwardAnim();
            }
        });
    }

    private void initLoaderForGraphData() {
        mLoaderCallbacks = this;
        // restartLoader discards any earlier loader with this id and creates a new one through
        // onCreateLoader, rather than reusing its cached result.
        getLoaderManager().restartLoader(LOADER_ID, null, mLoaderCallbacks);

    }

    private void initGraph() {
        List<String> axisYRightLabels = new ArrayList<>();
        axisYRightLabels.add("High");
        axisYRightLabels.add("Medium");
        axisYRightLabels.add("Low");

        mLineGraph = (Chart) findViewById(R.id.OxiResultsGraph);
        mLineGraph.setRightAxisLabels(axisYRightLabels);

        // The Y axis runs from the configuration's minimum score to its maximum score.
        mLineGraph.setYAxisScale(mLineGraph.new YAxisScale(config.getMinScore(), config.getMaxScore(), 100));


        mLineGraph.setConfig(config);

        // Created once and reused; onLoadFinished clears them before each fill, so repeated loads
        // replace the points instead of appending duplicates.
        mDataSets = new ArrayList<>();
        mOxiDataPoints = new ArrayList<>();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes to the parent activity in the same task and then plays the back
                // transition.
                NavUtils.navigateUpFromSameTask(this);
                overrideBackAnim();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // The animation is stopped before finishing so it does not keep running while the activity
        // closes.
        mLineGraph.stopAnimation();

        // Finishes directly instead of calling super, so the custom back transition is the one
        // that plays.
        finish();
        overrideBackAnim();
    }


    @Override
    public int getLayoutResource() {
        return R.layout.activity_oxicheck;
    }

    @Override
    public Loader<RecordLoaderResult> onCreateLoader(int id, Bundle args) {
        // Loads the records for the client resolved in onCreate.
        return new OxiRecordLoader(this, mCurrentClient.getUserId());
    }

    @Override
    public void onLoadFinished(Loader<RecordLoaderResult> loader, RecordLoaderResult data) {
        switch (loader.getId()) {
            case LOADER_ID:
                mOxiRecordData = data;

                mDataSets.clear();
                mOxiDataPoints.clear();


                // Formats each point label as a short English month and a two-digit day, for
                // example the fifth of March becomes "Mar 05".
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd",Locale.ENGLISH);
                for (Record record:mOxiRecordData.getResult()){
                    mOxiDataPoints.add(new DataPoint(sdf.format(record.getTimestamp()), record.getCalculatedValue()));
                }


                mProgressBar.setVisibility(View.GONE);
                DataSet dataSet = new DataSet();
                dataSet.setDataPoints(mOxiDataPoints);

                mDataSets.add(dataSet);
                mLineGraph.setChartData(mDataSets);
                mLineGraph.setVisibility(View.VISIBLE);

                // The last record in the result list is shown as the latest. With no records, the
                // value shows "-" and the date label is emptied.
                if (mOxiRecordData.getResult().size() > 0) {
                    Record result = mOxiRecordData.getResult().get(mOxiRecordData.getResult().size() - 1);
                    double lastTestResult = result.getCalculatedValue();
                    String sExtractResult = config.getCalculatedValueAsString(lastTestResult);

                    mLatestResultValue.setText(sExtractResult);
                    // Gives the day, the full English month name and a four-digit year.
                    SimpleDateFormat sdfLastTestDay = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
                    String sLatestTestDate = sdfLastTestDay.format(new Date(result.getTimestamp()));
                    mLatestTestOnTxt.setText(getString(R.string.oxi_latest_test_label, sLatestTestDate));
                } else {
                    mLatestResultValue.setText("-");
                    mLatestTestOnTxt.setText("");
                }


                // The same fade-in animation runs on both the value text and the chart view, and
                // then the chart starts its own drawing animation.
                mLatestResultValue.startAnimation(mFadeAnimation);
                mLineGraph.startAnimation(mFadeAnimation);
                mLineGraph.startAnimation();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<RecordLoaderResult> loader) {
        // Drops the reference to the result the loader no longer owns.
        mOxiRecordData = null;
    }

    @Override
    protected String getScreenName() {
        return SCREEN_NAME;
    }
}
