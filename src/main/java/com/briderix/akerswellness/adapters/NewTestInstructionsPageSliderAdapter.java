/*
 * Supplies a view pager with one NewTestPageFragment per instruction step. Each page receives the
 * step's text, its image resource, its timer flag and whether it is the last step as fragment
 * arguments.
 */
package com.briderix.akerswellness.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.briderix.akerswellness.fragments.NewTestPageFragment;
import com.briderix.akerswellness.model.TestInstructionStep;
import com.briderix.akerswellness.model.TestInstructions;

public class NewTestInstructionsPageSliderAdapter extends FragmentStatePagerAdapter {

    private TestInstructions mTestInstructions;

    public NewTestInstructionsPageSliderAdapter(FragmentManager fragmentManager, TestInstructions testInstructions) {
        super(fragmentManager);
        // Each pager gets its own instructions, and these determine both the page count and the
        // content of every page.
        mTestInstructions = testInstructions;     // specific for each pager
    }

    @Override
    public Fragment getItem(int i) {

        TestInstructionStep step = mTestInstructions.getInstructionStep(i);

        // The values are passed as arguments, so the FragmentManager can recreate the page with
        // the same values. These keys must match the ones the page fragment reads.
        Bundle state = new Bundle();
        state.putString("com.briderix.akerswellness.NewTestPageTextString", step.getStepText());
        state.putInt("com.briderix.akerswellness.NewTestPageImage", step.getStepImageResourceId());
        state.putBoolean("com.briderix.akerswellness.NewTestPageIsLastPage", mTestInstructions.isLastPage(i));
        state.putBoolean("com.briderix.akerswellness.NewTestPageHasTimer", step.hasTimer());


        NewTestPageFragment pageFragment = new NewTestPageFragment();
        pageFragment.setArguments(state);

        return pageFragment;
    }

    @Override
    public int getCount() {
        // The page count equals the step count, so getItem is asked only for indexes 0 through the
        // step count minus one.
        return mTestInstructions.getNumSteps();
    }
}
