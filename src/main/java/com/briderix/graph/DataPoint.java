/*
 * Holds one named numeric value together with its plotted pixel position, a selection flag and a
 * square hit rectangle centred on that position. Callers set both plot coordinates first and then
 * call setBounds, because the rectangle is not recomputed when the coordinates change.
 */
package com.briderix.graph;

import android.graphics.Rect;

public class DataPoint {
    /**
     * Half the side of the hit square, so the box spans ten pixels each way.
     */
    private final int BOUNDS_SIZE = 5;
    private String name;
    private Double value;
    private int plotPointX;
    private int plotPointY;
    private boolean isSelected;
    private Rect bounds;

    public DataPoint(String name, Double value) {
        this.name = name;
        this.value = value;
        isSelected = false;
        bounds = new Rect();
    }

    public String getName() {
        return name;
    }

    public Double getValue() {
        return value;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public int getPlotPointX() {
        return plotPointX;
    }

    public void setPlotPointX(int plotPointX) {
        this.plotPointX = plotPointX;
    }

    public int getPlotPointY() {
        return plotPointY;
    }

    public void setPlotPointY(int plotPointY) {
        this.plotPointY = plotPointY;
    }

    public Rect getBounds() {
        return bounds;
    }

    /**
     * Reuses the same Rect, so any reference from getBounds sees the update. For example, a point
     * plotted at (100, 40) gives a Rect of (95, 35, 105, 45).
     */
    public void setBounds() {
        bounds.set(plotPointX - BOUNDS_SIZE, plotPointY - BOUNDS_SIZE, plotPointX + BOUNDS_SIZE, plotPointY + BOUNDS_SIZE);
    }

    public String toString() {
        StringBuilder datapoint = new StringBuilder();
        datapoint.append(String.format("n='%s'", name));
        // The value is rounded to two decimals, so 3.14159 with name "a" prints as [n='a',
        // v='3.14'].
        datapoint.append(String.format(", v='%.2f'", value));
        return String.format("[%s]", datapoint.toString());
    }
}
