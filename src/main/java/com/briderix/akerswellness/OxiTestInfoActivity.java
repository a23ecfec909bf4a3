/*
 * Displays a fixed explanation of the oxi test result, so initializeComponents has nothing to set
 * up. Both the up button and back close this screen with the back transition.
 */
package com.briderix.akerswellness;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * Simple activity to explain the result of an Oxi test
 *
 */
public class OxiTestInfoActivity extends AkersActivity {

    private static final String SCREEN_NAME = "OxiChekResultExplaination";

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
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes this activity instead of navigating to a parent, which returns to
                // whichever screen opened it.
                finish();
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
        finish();
        overrideBackAnim();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_oxi_test_info;
    }

    @Override
    protected String getScreenName() {
        return SCREEN_NAME;
    }
}
