/*
 * Robolectric tests that drive Chart through setChartData, draw and touch dispatch. chart() and
 * draw() give each test a fresh, laid-out view and a fresh bitmap, so nothing carries over between
 * tests. Two tests have no assertions and pass as long as drawing or handling the touch throws
 * nothing; the native-graphics test reads a real pixel.
 */
package com.briderix.graph;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import com.briderix.akerswellness.R;
import com.briderix.akerswellness.util.breathsync.BreathSyncConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertNotEquals;

/** A non-animated chart, 400 x 300, on a 0..10 scale, drawn onto a bitmap. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    private static Chart chart() {
        Chart chart = new Chart(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.chart_animateInserts, "false").build());
        chart.setConfig(new BreathSyncConfiguration());
        // YAxisScale is an inner class, so it is created through the chart instance.
        chart.setYAxisScale(chart.new YAxisScale(0, 10, 1));
        // With no parent, layout alone gives the view its 400 x 300 size before draw.
        chart.layout(0, 0, 400, 300);
        return chart;
    }

    private static DataSet dataSet(int points, double value) {
        List<DataPoint> list = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            list.add(new DataPoint("p" + i, value));
        }
        DataSet set = new DataSet();
        set.setDataPoints(list);
        return set;
    }

    private static Bitmap draw(Chart chart) {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void touchAfterFirstDrawWithNoDataSelectsNothing() {
        Chart chart = chart();
        draw(chart);
        // An ACTION_UP at the centre after a draw with no data; the test passes as long as
        // handling it throws nothing.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 150, 0));
    }

    @Test
    public void drawsPercentUnitAndSetWithNoWindowedPoints() {
        Chart chart = chart();
        chart.setSelectedPointLabelFormatUnit("%");
        // The second DataSet has no points at all, so drawing must cope with a set whose windowed
        // list is empty; "%" is the unit for the selected point's label.
        chart.setChartData(Arrays.asList(dataSet(3, 5), new DataSet()));
        draw(chart);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachLineIsDashedByItsOwnLength() {
        Chart chart = chart();
        DataSet longer = dataSet(10, 8);
        chart.setChartData(Arrays.asList(dataSet(2, 2), longer));
        Bitmap bitmap = draw(chart);
        DataPoint last = longer.getWindowedDataPoints().get(9);
        // The pixel 5 left of the longer line's last point must be painted, so that line's dashes
        // must reach its own end rather than stop at a length taken from the 2-point line.
        assertNotEquals(Color.TRANSPARENT, bitmap.getPixel(last.getPlotPointX() - 5, last.getPlotPointY()));
    }
}
