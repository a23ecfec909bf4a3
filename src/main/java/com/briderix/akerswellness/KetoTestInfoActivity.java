/*
 * A static information screen built only from its layout, with no views wired in
 * initializeComponents. Both the up action and the back button finish it with the back transition.
 */
package com.briderix.akerswellness;

import android.os.Bundle;
import android.view.MenuItem;

public class KetoTestInfoActivity extends AkersActivity {
	private static final String SCREEN_NAME = "KetoChekResultExplaination";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initializeComponents();
		initializeNavigation();
	}
	
	@Override
	public void initializeComponents() {
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
    	switch(item.getItemId()) {
    	case android.R.id.home:
    		// Up here just finishes, so the screen underneath is shown again rather than a parent
    		// task being rebuilt.
    		finish();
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
		finish();
		overrideBackAnim();
	}
	
	@Override
	public int getLayoutResource() {
		return R.layout.activity_keto_test_info;
	}

	@Override
	protected String getScreenName() {
		return SCREEN_NAME;
	}

}
