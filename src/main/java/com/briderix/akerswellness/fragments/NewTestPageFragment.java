package com.briderix.akerswellness.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.briderix.akerswellness.R;

import java.util.Timer;
import java.util.TimerTask;

public class NewTestPageFragment extends Fragment{
	public static final String NEW_TEST_PAGE_TEXT_STRING = "com.briderix.akerswellness.NewTestPageTextString";
	public static final String NEW_TEST_PAGE_IMAGE = "com.briderix.akerswellness.NewTestPageImage";
	public static final String NEW_TEST_PAGE_IS_LAST_PAGE = "com.briderix.akerswellness.NewTestPageIsLastPage";
	public static final String NEW_TEST_PAGE_HAS_TIMER = "com.briderix.akerswellness.NewTestPageHasTimer";
    private static final int TIMER_TIME = 120;
    
	private String pageText;
	private boolean isLastPage;
    private boolean hasTimer;
	private int mImageResourceId;
	private Timer mTimer;
    private boolean timerHasStarted=false;
	private TextView mTestPageText;
	private ImageView mImageView;
	private Button mCompleted;
    private TimerTask mTimerTask;
    private TextView mTimerLabel;
    private int passedSeconds;

	// callback
	private OnTestCompletedListener mCallback;
	
	public void onAttach(Activity activity){
		super.onAttach(activity);

		try {
			// The host activity must implement the listener; any other host fails at attach time.
			mCallback = (OnTestCompletedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnTestCompletedListener");
		}
	}

	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState){
		Bundle bundle = getArguments();
		this.pageText = bundle.getString(NEW_TEST_PAGE_TEXT_STRING);
		mImageResourceId = bundle.getInt(NEW_TEST_PAGE_IMAGE);	
		this.isLastPage = bundle.getBoolean(NEW_TEST_PAGE_IS_LAST_PAGE);
        this.hasTimer = bundle.getBoolean(NEW_TEST_PAGE_HAS_TIMER);

        int resourceId;
		// The last page takes precedence, so a last page with a timer still gets the completed
		// layout and no countdown.
		if(isLastPage){
			resourceId = R.layout.fragment_test_page_completed;
		}
        else if(hasTimer){
            resourceId = R.layout.fragment_test_page_timer;
        }
        else{
			resourceId = R.layout.fragment_test_page;
		}
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(resourceId, container, false);
		initializeComponents(viewGroup);
		return viewGroup;
	}

	/**
	 * Initializes relevant components specific to the view fragment.
	 * @param view
	 */
	private void initializeComponents(View view){

		mTestPageText = (TextView) view.findViewById(R.id.TestPageText);
		mTestPageText.setText(Html.fromHtml(pageText));

		mImageView = (ImageView) view.findViewById(R.id.TestPageImage);
		// Resource ids are positive; a missing argument reads as 0 and leaves the layout's own
		// image in place.
		if(mImageResourceId > 0){
			mImageView.setImageResource(mImageResourceId);
		}

		if(isLastPage){
			mCompleted = (Button) view.findViewById(R.id.NewTestBtnCompleted);
			mCompleted.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCallback.completeTest();
				}
			});
		}
        if(hasTimer){
            mTimerLabel = (TextView) view.findViewById(R.id.TimerTextView);
            // A page made ahead of time waits for setUserVisibleHint(true) to start counting.
            if (getUserVisibleHint()) {
                rescheduleTimer();
            }
        }

    }

    // rescheduleTimer
    // Handle timer rescheduling. Only used for fragments with timer functionality

    private void rescheduleTimer(){
        // A fresh Timer is made each time, since a cancelled Timer cannot schedule new tasks; the
        // one before it is cancelled first, so only one counts down.
        stopTimer();
        passedSeconds = 0;
        mTimer = new Timer();
        mTimerTask = new CountdownTimerTask();

        // Without a listener the countdown is not started, so no start or completion callback can
        // be lost.
        if(mCallback != null){
            mCallback.onTimerStarted();
            // The first tick fires at once, so passedSeconds is already 1 when the label is first
            // drawn and the display starts at "1:59".
            mTimer.schedule(mTimerTask, 0 , 1000);
            timerHasStarted = true;
        }
        else{
            stopTimer();
        }
    }

    // lifecycle events

    /**
     * A page the pager drops stops its countdown; the page made in its place starts its own.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            startTimer();
        }
    }

    /**
	 * Start timer if it hasn't been started yet
     * Only does anything for fragments with timer functionality
	 */
    public void startTimer(){
        // timerHasStarted is set true and never reset to false, so a page's countdown runs at most
        // once even if it becomes visible again.
        if(hasTimer && !timerHasStarted){
            rescheduleTimer();
        }
    }

	/**
	 * Stop timer if it's currently running
     * Only does anything for fragments with timer functionality
	 */
    public void stopTimer(){
		if(mTimer != null){
            mTimer.cancel();
        }
	}
	
	/**
	 * Private class defining what the test is doing while the timer is running
	 *
	 */
	private class CountdownTimerTask extends TimerTask{
		@Override
		public void run() {
            passedSeconds++;
			// Label updates must happen on the UI thread, so the timer thread only posts an empty
			// message.
			updateLabel.sendEmptyMessage(0);
		}		
	}

    // UI handler for Timer functionality
	private Handler updateLabel = new Handler(){
		@Override
		public void handleMessage(Message msg) {
            // Runs on the handler's thread, while passedSeconds is raised by the timer thread; at
            // 120 ticks timeLeft reaches 0 and the countdown ends.
            int timeLeft = TIMER_TIME - passedSeconds;

            // The label shows minutes and zero-padded seconds, e.g. 75 seconds left gives 75 / 60
            // = 1 and 75 % 60 = 15, shown as "1:15".
            int seconds = timeLeft % 60;
            int minutes = timeLeft / 60;

			mTimerLabel
					.setText(String.format("%s:%02d", minutes, seconds));
            if(timeLeft  <= 0){
                stopTimer();
                // passedSeconds is reset only when a listener is attached.
                if(mCallback != null){
                    passedSeconds = 0;
                    mCallback.onTimerCompleted();
                }
            }
		}
	};

	/**
	 * Interface for publishing callbacks to the calling activity
	 *
	 */
	public interface OnTestCompletedListener{
		public void completeTest();

        public void onTimerStarted();
        public void onTimerCompleted();
	}
}
