/*
 * Robolectric tests of the window DataSet keeps over its points. dataSet(windowSize, points) names
 * the points p0, p1, ... with values equal to their index. assertWindow can then check both the
 * min and max of getDataSetWindow and that getWindowedDataPoints returns exactly the points from
 * min up to, but not including, max.
 */
package com.briderix.graph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The chart window: newest points first shown, shifts within range, snaps at either end. */
@RunWith(RobolectricTestRunner.class)
public class DataSetTest {

    private static DataSet dataSet(int windowSize, int points) {
        List<DataPoint> list = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            list.add(new DataPoint("p" + i, (double) i));
        }
        DataSet set = new DataSet(windowSize);
        set.setDataPoints(list);
        return set;
    }

    /** Asserts the window and that the windowed points are exactly points first..last-1. */
    private static void assertWindow(DataSet set, int first, int last) {
        assertEquals("min", first, set.getDataSetWindow().getMin());
        assertEquals("max", last, set.getDataSetWindow().getMax());
        List<DataPoint> shown = set.getWindowedDataPoints();
        assertEquals(last - first, shown.size());
        for (int i = 0; i < shown.size(); i++) {
            assertEquals("p" + (first + i), shown.get(i).getName());
        }
    }

    @Test
    public void setDataPointsShowsTheNewestWindowOrAllWhenFewer() {
        // 20 points with a window of 15 give 20 - 15 = 5..20; 3 points fit inside a window of 15,
        // so all show as 0..3.
        assertWindow(dataSet(15, 20), 5, 20);
        assertWindow(dataSet(15, 3), 0, 3);
    }

    @Test
    public void moveWindowWithinRangeShiftsKeepingWidth() {
        DataSet set = dataSet(5, 20);
        // From 15..20, a move of -3 gives 12..17, still 5 wide.
        set.moveWindow(-3);
        assertWindow(set, 12, 17);
    }

    @Test
    public void moveWindowPastEitherEndSnapsToThatEnd() {
        DataSet set = dataSet(5, 20);
        set.moveWindow(-10);
        // 15..20 moved by -10 is 5..10; a further -6 would start at -1, so it snaps to 0..5.
        set.moveWindow(-6);
        assertWindow(set, 0, 5);
        set.moveWindow(3);
        // +3 gives 3..8; +13 would end at 21, past 20, so it snaps to 15..20.
        set.moveWindow(13);
        assertWindow(set, 15, 20);

        DataSet few = dataSet(15, 3);
        // When every point already fits, moves either way leave 0..3.
        few.moveWindow(-1);
        assertWindow(few, 0, 3);
        few.moveWindow(1);
        assertWindow(few, 0, 3);
    }
}
