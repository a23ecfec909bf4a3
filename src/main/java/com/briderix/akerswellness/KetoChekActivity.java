/*
 * Shows a keto result history screen: a line chart of the loaded records, plus the latest reading
 * and the date it was taken. onCreate fetches the keto configuration before it builds the views,
 * because the graph's scale and settings come from it. It also sets the current user, whose id the
 * loader is built with. onStart restarts the loader on each start, and onLoadFinished rebuilds the
 * chart data and the latest-result labels, then runs the fade and chart animations. Chart
 * animation is stopped on pause and on back.
 */
package com.briderix.akerswellness;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briderix.akerswellness.model.Record;
import com.briderix.akerswellness.model.User;
import com.briderix.akerswellness.model.loaders.KetoRecordLoader;
import com.briderix.akerswellness.model.loaders.RecordLoaderResult;
import com.briderix.akerswellness.service.CheckTempDataReceiver;
import com.briderix.akerswellness.util.breathsync.BreathSyncConfiguration;
import com.briderix.akerswellness.util.breathsync.KetoConfiguration;
import com.briderix.graph.Chart;
import com.briderix.graph.DataPoint;
import com.briderix.graph.DataSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class KetoChekActivity extends AkersActivity implements LoaderManager.LoaderCallbacks<RecordLoaderResult>{

	private static final String SCREEN_NAME = "KetoChekRecord";
	/**
	 * onLoadFinished only handles results whose loader id matches this value.
	 */
	private static final int LOADER_ID = 2;
	
	private Chart mLineGraph;
	private List<DataSet> mDataSets;
	private List<DataPoint> mKetoDataPoints;
	
	private ProgressBar mProgressBar;
	private TextView mLatestResultValue;
	private TextView mLatestResultUnit;
	private TextView mLatestTestOnTxt;
	
	private View mTestResultContainer;
	
	private Button mNewTest;
	private Button mTestInfo;
	
	private Animation mFadeAnimation;
	
	private RecordLoaderResult mKetoRecordData;

	private LoaderManager.LoaderCallbacks<RecordLoaderResult> mLoaderCallbacks;
	
	private BreathSyncConfiguration config;
	
	/*
	 * logged in user
	 */
	private User mCurrentClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must run before initializeComponents, because initGraph reads the min and max
		// scores from config to build the y axis.
		config = KetoConfiguration.getInstance(this);
		
		initializeComponents();
		initializeNavigation();
		
		// Set before onStart, where restartLoader leads to onCreateLoader reading this user's id.
		mCurrentClient = checkCurrentClient();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		/*
		 * start loader
		 */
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
		/*
		 * check temp data again
		 */
		CheckTempDataReceiver.sendCheckTempDataMessage(this);
	}
	
	@Override
	public void initializeComponents() {
		mProgressBar = (ProgressBar) findViewById(R.id.KetoResultsProgressBar);

		// One fade animation is loaded once and reused for both the result text and the chart on
		// every load.
		mFadeAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		
		initGraph();
		
		mLatestResultValue = (TextView) findViewById(R.id.TestLatestTestResult);
		mLatestResultUnit = (TextView) findViewById(R.id.TestLatestTestResultUnit);
		mLatestResultUnit.setVisibility(View.VISIBLE);
		mLatestTestOnTxt = (TextView) findViewById(R.id.KetoLatestTest);
		// The date argument starts empty, so the label shows no date until loaded data supplies
		// one.
		mLatestTestOnTxt.setText(getString(R.string.oxi_latest_test_label, ""));
		
		mNewTest = (Button) findViewById(R.id.KetoBtnNewTest);
		mNewTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getBaseContext(), NewKetoTestActivity.class));
				overrideForwardAnim();
			}
		});
		mTestInfo = (Button) findViewById(R.id.KetoBtnTestInfo);
		mTestInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getBaseContext(), KetoTestInfoActivity.class));
				overrideForwardAnim();
			}
		});
	}
	
	private void initLoaderForGraphData() {
		mLoaderCallbacks = this;		
		// restartLoader, unlike initLoader, drops any earlier loader with this id, so records are
		// loaded again on every onStart, such as after returning from NewKetoTestActivity.
		getLoaderManager().restartLoader(
				LOADER_ID, 
				null, 
				mLoaderCallbacks);
	}
	
	private void initGraph() {
		// The guard keeps a single chart setup and one pair of lists if this runs again;
		// onLoadFinished clears and reuses those lists.
		if(mLineGraph == null) {
			mLineGraph = (Chart) findViewById(R.id.KetoResultsGraph);
			
			// The y axis spans the configured minimum to maximum score.
			mLineGraph.setYAxisScale(mLineGraph.new YAxisScale(config.getMinScore(), config.getMaxScore(), 0.2f));
			mLineGraph.setConfig(config);
			mLineGraph.setSelectedPointLabelFormatUnit(getString(R.string.graph_selected_label_format));
			
			mDataSets = new ArrayList<>();
			mKetoDataPoints = new ArrayList<>();
			// Hidden until onLoadFinished has set data on it.
			mLineGraph.setVisibility(View.INVISIBLE);
		} else {
			Log.d("DEBUG TIME", "Line graph is already here");
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
    	switch(item.getItemId()) {
    	case android.R.id.home:
    		NavUtils.navigateUpFromSameTask(this);
    		overrideBackAnim();
    		break;
    	default:
    		ret = super.onOptionsItemSelected(item);
    		break;
    	}

    	return ret;
    }
	
	@Override
	public void onBackPressed() {
		// Stops the chart animation before finishing, as onPause does.
		mLineGraph.stopAnimation();
		finish();
		overrideBackAnim();
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_ketochek;
	}

	@Override
	protected String getScreenName() {
		return SCREEN_NAME;
	}

	@Override
	public Loader<RecordLoaderResult> onCreateLoader(int id, Bundle bundle) {
		// mCurrentClient must be non-null here, or this throws when the loader is created.
		return new KetoRecordLoader(this, mCurrentClient.getUserId());
	}

	@Override
	public void onLoadFinished(Loader<RecordLoaderResult> loader, RecordLoaderResult recordLoaderResult) {
        switch (loader.getId()) {
            case LOADER_ID:
            	mKetoRecordData = recordLoaderResult;
            	
            	// Both lists are cleared so that a reload replaces the old points instead of
            	// appending to them.
            	mDataSets.clear();
            	mKetoDataPoints.clear();
            	
            	SimpleDateFormat sdf = new SimpleDateFormat("MMM dd", Locale.ENGLISH);
            	
    			for (Record r : mKetoRecordData.getResult()) {
    				// Each record becomes a point labelled with its timestamp as "MMM dd". Its
    				// value is rounded to two decimals by formatting with %.2f and parsing back,
    				// so 1.256 becomes "1.26" and then 1.26. Locale.ENGLISH keeps a dot decimal
    				// separator that Double.valueOf can parse.
    				mKetoDataPoints.add(new DataPoint(sdf.format(r.getTimestamp()), Double.valueOf(String.format(Locale.ENGLISH, "%.2f", r.getCalculatedValue()))));
    			}
    			
    			mProgressBar.setVisibility(View.GONE);

    			DataSet dataSet = new DataSet();
    			dataSet.setDataPoints(mKetoDataPoints);
    			dataSet.setDataSetName(getString(R.string.keto_graph_legend_label));
    			mDataSets.add(dataSet);
    			
    			mLineGraph.setChartData(mDataSets);
    			mLineGraph.setVisibility(View.VISIBLE);
    			
    			if (mKetoDataPoints.size() > 0) {
    				// The latest result is the last element of the result list, so this relies on
    				// the list's order. The point count equals the list size, so the index is in
    				// range.
    				Record lastRecord = mKetoRecordData.getResult().get(mKetoRecordData.getResult().size() - 1);
    				
					double value = lastRecord.getCalculatedValue();
					
					// The shown text comes from the config's own formatting of the raw value, not
					// from the rounded chart point.
					String latest = this.config.getCalculatedValueAsString(value);
    				mLatestResultValue.setText(latest);
    				
    				SimpleDateFormat lastTestTakenFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
    				String lastTestTakenDate = lastTestTakenFormat.format(new Date(lastRecord.getTimestamp()));
    				mLatestTestOnTxt.setText(getString(R.string.oxi_latest_test_label, lastTestTakenDate));
    			} else {
    				// With no records, a dash stands in for the value and the date label is
    				// cleared.
    				mLatestResultValue.setText("-");
    				mLatestTestOnTxt.setText("");
    			}
    			
    			mLatestResultValue.startAnimation(mFadeAnimation);
    			mLineGraph.startAnimation(mFadeAnimation);
    			mLineGraph.startAnimation();
            	break;
        }
		
	}

	@Override
	public void onLoaderReset(Loader<RecordLoaderResult> loader) {
		// Only the result reference is dropped; the chart and lists keep their last contents.
		mKetoRecordData = null;
	}

	
}
