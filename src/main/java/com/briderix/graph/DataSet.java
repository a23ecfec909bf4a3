/*
 * Keeps a list of data points and a window of min and max indexes over it, which
 * getWindowedDataPoints exposes as a subList. setDataPoints puts the window over the last
 * windowSize points, and moveWindow shifts it while clamping it to the start or end of the list.
 * The default window size is 15.
 */
package com.briderix.graph;

import java.util.ArrayList;
import java.util.List;

public class DataSet {
    private String dataSetName;
    private List<DataPoint> dataPoints;
    private DataSetWindow dataSetWindow;
    private int windowSize;

    public DataSet() {
        this(15);
    }

    public DataSet(int windowSize) {
        dataSetName = "";
        setWindowSize(windowSize);
        // The window must exist before setDataPoints, which writes its bounds.
        dataSetWindow = new DataSetWindow(0, this.windowSize);
        setDataPoints(new ArrayList<DataPoint>());
    }

    public String getDataSetName() {
        return dataSetName;
    }

    public void setDataSetName(String dataSetName) {
        this.dataSetName = dataSetName;
    }

    public List<DataPoint> getDataPoints() {
        return dataPoints;
    }

    public List<DataPoint> getWindowedDataPoints() {
        // subList treats min as inclusive and max as exclusive, and the result is a view backed by
        // dataPoints.
        return dataPoints.subList(dataSetWindow.getMin(), dataSetWindow.getMax());
    }

    public void setDataPoints(List<DataPoint> dataPoints) {
        this.dataPoints = dataPoints;
        // With 4 points and a window of 15, min is 0 and max is 4. With 20 points, min is 5 and
        // max is 20.
        if (dataPoints.size() - windowSize < 0)
            dataSetWindow.setMin(0);
        else
            dataSetWindow.setMin(dataPoints.size() - windowSize);
        dataSetWindow.setMax(dataPoints.size());
    }

    public DataSetWindow getDataSetWindow() {
        return dataSetWindow;
    }

    // Clamp the window to the data, which may hold fewer points than the window size
    public void moveWindow(int value) {
        // With 20 points, a window from 0 to 15 and a shift of -3, the window stays at 0 to 15. A
        // shift of +8 would push max to 23, so the window snaps to 5 to 20.
        if (dataSetWindow.getMin() + value < 0) {
            dataSetWindow.setMin(0);
            dataSetWindow.setMax(Math.min(windowSize, dataPoints.size()));
        } else if (dataSetWindow.getMax() + value > dataPoints.size()) {
            dataSetWindow.setMin(Math.max(0, dataPoints.size() - windowSize));
            dataSetWindow.setMax(dataPoints.size());
        } else {
            // The shift stays inside the list, so it is handed to the window unchanged.
            dataSetWindow.moveWindow(value);
        }
    }

    public int getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }
}
