package com.briderix.graph;

/**
 * The part of a data set that the chart shows: the points from min (included) to max (excluded).
 */
public class DataSetWindow {
    private int min;
    /**
     * max is excluded, so the width is max - min: 0 and 10 cover indexes 0 to 9.
     */
    private int max;

    public DataSetWindow(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    /**
     * Shifts both ends by value, keeping the window's width.
     */
    public void moveWindow(int value) {
        // A negative value moves the window left; neither end is clamped to the data set.
        min += value;
        max += value;
    }
}
