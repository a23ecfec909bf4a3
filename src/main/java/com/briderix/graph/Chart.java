package com.briderix.graph;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.briderix.akerswellness.R;
import com.briderix.akerswellness.util.breathsync.BreathSyncConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A simple chart view that displays line and point graphs.
 */
public class Chart extends View {

	private static final String TAG = "Chart";
	private static final String FONT = "Roboto";

	private static final boolean DEBUG = false;
	private static final int DEF_TEXT_COLOR = Color.BLACK;
	private static final int DEF_AXIS_COLOR = Color.BLACK;
	private static final int DEF_BACKGROUND_COLOR = Color.TRANSPARENT;
	private static final int DEF_CHART_BACKGROUND_COLOR = Color.TRANSPARENT;
	private static final int DEF_CHART_LINE_COLOR = Color.BLACK;
	private static final int DEF_LINE_COLOR = Color.BLACK;
	private static final int DEF_LINE_THICKNESS = 2;
	private static final int DEF_POINT_COLOR = Color.BLACK;
	private static final int DEF_POINT_STYLE = 0;
	private static final int DEF_CIRCLE_POINT_RADIUS = 5;
	private static final int DEF_SELECTED_POINT_RADIUS = 10;

	private YAxisScale yAxisScale;
	private List<DataSet> chartDataSets = new ArrayList<>();
	private DataPoint currentSelectedPoint;
	private List<String> rightAxisLabels;

	private String chartTitle;
	private String xAxisLabel;
	private String yAxisLabel;

	private boolean isDebugging;
	private boolean drawAxis;
	private boolean drawStartLine;
	private boolean fillUnderGraph;

	private int pointColor;
	private int pointStyle;
	private int lineColor;
	private int textColor;
	private int selectedPointTextColor;
	private int axisColor;
	private int backgroundColor;
	private int chartBackgroundColor;
	private int chartLineColor;

	private float axisLabelTextSize;
	private float axisTextSize;
	private float titleTextSize;
	private float selectedPointLabelTextSize;
	private float circlePointRadius;
	private float selectedPointRadius;
	private float lineThickness;

	private Drawable pointDrawable;
	private Drawable selectedPointDrawable;
	private Drawable backgroundDrawable;
	private Drawable chartBackgroundDrawable;

	private Paint debugStrokePaint;
	private Paint debugFillPaint;
	private Paint debugAxisFillPaint;
	private Paint debugAxisLabelFillPaint;
	private Paint debugLegendFillPaint;
	private Paint debugTitleFillPaint;
	private Paint titlePaint;
	private Paint labelPaint;
	private Paint axisPaint;
	private Paint axisTextPaint;
	private Paint selectedPointTextPaint;
	private Paint linePaint;
	private Paint pointPaint;
	private Paint backgroundPaint;
	private Paint chartBackgroundPaint;
	private Paint chartLinePaint;
	private Paint lineFillPaint;
	private Paint selectedPointLabelPaint;
	private Paint selectedPointLabelShadowPaint;
	private Paint noDataTextPaint;
	private Paint legendTextPaint;
	private Paint legendIconPaint;

	private PRect tempRect;
	private Rect textBoundsRect;
	private boolean showTitle;
	private boolean showYAxisLabel;
	private boolean showXAxisLabel;
	private boolean drawChartLines;
	private boolean drawSmallChartLines;

	private ChartAnimator animator;

	private String selectedPointLabelFormat = "%s";
	private Path selectedLabelPath;
	private Path selectedLabelArrowPath;
	private Path linePath;
	private Path lineFillPath;

	private Bitmap backgroundBitmap;
	private boolean redrawBackgroundBitmap;
	private Canvas backgroundCanvas;

	private Bitmap lineBitmap;
	private boolean redrawLineBitmap;
	private Canvas lineCanvas;

	private Bitmap selectedPointBitmap;
	private boolean redrawSelectedPointBitmap;
	private Canvas selectedPointCanvas;

	private float pathDistance;
	private PathMeasure pathMeasure;
	private float revealPercent;
	private boolean drawSelector;
	private BreathSyncConfiguration config;

	public Chart(Context context, AttributeSet attrs) {
		super(context, attrs);
		pathMeasure = new PathMeasure();
		revealPercent = 0f;
		drawSelector = false;
		redrawBackgroundBitmap = true;
		redrawLineBitmap = true;
		redrawSelectedPointBitmap = true;
		dimen = new ChartDimen();

		// load attributes
		applyAttributes(context, attrs);

		// init stuff
		initPaints();
		initDrawingObjects();
	}

	public void setConfig(BreathSyncConfiguration config) {
		this.config = config;
	}

	public void setSelectedPointLabelFormatUnit(String unit) {
		// The unit is added after the value with a space, e.g. value 12 and unit bpm gives "12
		// bpm"; a '%' in the unit is escaped so it shows as itself.
		selectedPointLabelFormat = "%s " + unit.replace("%", "%%");
	}

	public void startAnimation() {
		if (hasChartData()) {
			animator.startAnimation();
		}
	}

	public void stopAnimation() {
		// Only an animation in progress is stopped, which marks it COMPLETED.
		if (animator.state == AnimationState.IN_PROGRESS) {
			animator.stopAnimation();
		}
	}

	/**
	 * Runs on every draw to force reveal, fill alpha and selector visibility for the idle states;
	 * IN_PROGRESS is left to the animator callbacks.
	 */
	private void updateAnimation() {
		switch (animator.state) {
			case NOT_ANIMATED:
				revealPercent = 1f;
				// The fill settles at alpha 55, the same value animationUpdate reaches at 100
				// percent.
				lineFillPaint.setAlpha(55);
				drawSelector = true;
				break;
			case NOT_STARTED:
				revealPercent = 0f;
				lineFillPaint.setAlpha(255);
				drawSelector = false;
				break;
			case COMPLETED:
				revealPercent = 1f;
				lineFillPaint.setAlpha(55);
				drawSelector = true;
				break;
		}
	}

	private void updateLinePaintEffect() {
		// The current linePath is measured on every call, as each data set and each new data
		// rebuild it with its own length.
		pathMeasure.setPath(linePath, false);
		pathDistance = pathMeasure.getLength();

		// The dash and gap are each the full path length, so a phase of (1 - revealPercent) *
		// length hides the unrevealed tail: at revealPercent 0.25 on a 400 px path the phase is
		// 300 and only the first 100 px are drawn.
		linePaint.setPathEffect(new DashPathEffect(new float[] {pathDistance, pathDistance}, (1f - revealPercent) * pathDistance));
	}

	/**
	 * Paths and Canvases are expensive to create and not needed to be recreated continuously. Put commonly
	 * used ones in here.
	 * <p/>
	 */
	private void initDrawingObjects() {
		if (tempRect == null) {
			tempRect = new PRect();
		}

		if (textBoundsRect == null) {
			textBoundsRect = new Rect();
		}

		if (backgroundCanvas == null) {
			backgroundCanvas = new Canvas();
		}

		if (lineCanvas == null) {
			lineCanvas = new Canvas();
		}

		if (selectedPointCanvas == null) {
			selectedPointCanvas = new Canvas();
		}

		if (linePath == null) {
			linePath = new Path();
		}

		if (lineFillPath == null) {
			lineFillPath = new Path();
		}

		if (selectedLabelArrowPath == null) {
			selectedLabelArrowPath = new Path();
		}

		if (selectedLabelPath == null) {
			selectedLabelPath = new Path();
		}

		// Measured once from the axis paint at construction, so later text size changes do not
		// update it.
		dimen.setAxisTextHeight(getTextHeight("text", axisTextPaint));
	}

	/**
	 * Loads up all the attributes specified in the layout for this view.
	 * <p/>
	 * 
	 * @param context
	 * @param attrs
	 */
	private void applyAttributes(Context context, AttributeSet attrs) {

		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Chart, 0, 0);
		try {
			isDebugging = a.getBoolean(R.styleable.Chart_chart_isDebugging, false);
			drawAxis = a.getBoolean(R.styleable.Chart_chart_drawAxis, false);
			drawChartLines = a.getBoolean(R.styleable.Chart_chart_drawChartLines, false);
			drawSmallChartLines = a.getBoolean(R.styleable.Chart_chart_drawSmallChartLines, true);
			fillUnderGraph = a.getBoolean(R.styleable.Chart_chart_fillUnderGraph, false);
			drawStartLine = a.getBoolean(R.styleable.Chart_chart_drawStartLine, false);
			boolean animateLine = a.getBoolean(R.styleable.Chart_chart_animateInserts, true);
			// The animator is created only once; a NOT_ANIMATED animator is used when inserts are
			// not animated.
			if (animateLine && animator == null) {
				// The line reveal waits 750 ms and then runs for 3000 ms.
				animator = new ChartAnimator(750, 3000, new AnimationTickEvent() {
					@Override
					public void animationReset() {
						revealPercent = 0f;
						drawSelector = false;
					}

					@Override
					public void animationUpdate(float f) {
						// The fill alpha follows progress up to 55, so the fill fades in as the
						// line is revealed.
						revealPercent = f;
						lineFillPaint.setAlpha((int) (55 * f));
						// The interpolated value can be at or above 1 only on the final tick, so
						// the selector appears once the line is complete.
						if (revealPercent >= 1f) {
							drawSelector = true;
						}
					}

					@Override
					public void animationInvalidate() {
						invalidateChartArea();
					}
				});
			} else if (!animateLine && animator == null) {
				animator = new ChartAnimator(AnimationState.NOT_ANIMATED);
			}
			chartTitle = a.getString(R.styleable.Chart_chart_title);
			if (chartTitle != null) {
				showTitle(true);
			}
			yAxisLabel = a.getString(R.styleable.Chart_chart_y_axis_label);
			if (yAxisLabel != null) {
				showYAxisLabel(true);
			}
			xAxisLabel = a.getString(R.styleable.Chart_chart_x_axis_label);
			if (xAxisLabel != null) {
				showXAxisLabel(true);
			}
			titleTextSize = a.getDimension(R.styleable.Chart_chart_title_text_size, dimen.D2P(ChartDimen.TITLE_TEXT_SIZE));
			dimen.setTitleTextSize(titleTextSize);
			axisLabelTextSize = a.getDimension(R.styleable.Chart_chart_axis_label_text_size, dimen.D2P(ChartDimen.LABEL_TEXT_SIZE));
			dimen.setLabelTextSize(axisLabelTextSize);
			axisTextSize = a.getDimension(R.styleable.Chart_chart_axis_text_size, dimen.D2P(ChartDimen.AXIS_TEXT_SIZE));
			dimen.setAxisTextSize(axisTextSize);
			selectedPointLabelTextSize = a.getDimension(R.styleable.Chart_chart_selected_point_label_text_size, dimen
					.D2P(ChartDimen.SELECTED_POINT_LABEL_TEXT_SIZE));
			dimen.setSelectedPointLabelTextSize(selectedPointLabelTextSize);

			lineThickness = a.getDimension(R.styleable.Chart_chart_line_thickness, dimen.D2P(DEF_LINE_THICKNESS));

			int pointDrawableResID = a.getResourceId(R.styleable.Chart_chart_point_drawable, -1);
			if (pointDrawableResID > 0) {
				pointDrawable = getResources().getDrawable(pointDrawableResID);
			}

			int backgroundDrawableResID = a.getResourceId(R.styleable.Chart_chart_background_drawable, -1);
			if (backgroundDrawableResID > 0) {
				backgroundDrawable = getResources().getDrawable(backgroundDrawableResID);
			}

			int chartBackgroundDrawableResID = a.getResourceId(R.styleable.Chart_chart_chart_background_drawable, -1);
			if (chartBackgroundDrawableResID > 0) {
				chartBackgroundDrawable = getResources().getDrawable(chartBackgroundDrawableResID);
			}

			int selectedPointDrawableResID = a.getResourceId(R.styleable.Chart_chart_selected_point_drawable, -1);
			if (selectedPointDrawableResID > 0) {
				selectedPointDrawable = getResources().getDrawable(selectedPointDrawableResID);
			}

			lineColor = a.getColor(R.styleable.Chart_chart_line_color, DEF_LINE_COLOR);
			pointColor = a.getColor(R.styleable.Chart_chart_point_color, DEF_POINT_COLOR);
			textColor = a.getColor(R.styleable.Chart_chart_text_color, DEF_TEXT_COLOR);
			selectedPointTextColor = a.getColor(R.styleable.Chart_chart_selected_point_text_color, DEF_TEXT_COLOR);
			axisColor = a.getColor(R.styleable.Chart_chart_axis_color, DEF_AXIS_COLOR);
			backgroundColor = a.getColor(R.styleable.Chart_chart_background_color, DEF_BACKGROUND_COLOR);
			chartBackgroundColor = a.getColor(R.styleable.Chart_chart_chart_background_color, DEF_CHART_BACKGROUND_COLOR);
			chartLineColor = a.getColor(R.styleable.Chart_chart_chart_line_color, DEF_CHART_LINE_COLOR);

			pointStyle = a.getInt(R.styleable.Chart_chart_point_style, DEF_POINT_STYLE);
			circlePointRadius = a.getDimension(R.styleable.Chart_chart_point_radius, dimen.D2P(DEF_CIRCLE_POINT_RADIUS));
			selectedPointRadius = a.getDimension(R.styleable.Chart_chart_selected_point_radius, dimen.D2P(DEF_SELECTED_POINT_RADIUS));
		} finally {
			a.recycle();
		}
	}

	private void initPaints() {
		Typeface tf = Typeface.create(FONT, Typeface.NORMAL);
		Typeface tfBold = Typeface.create(FONT, Typeface.BOLD);

		// debugging
		debugStrokePaint = new Paint();
		debugStrokePaint.setColor(Color.BLACK);
		debugStrokePaint.setStyle(Style.STROKE);
		debugStrokePaint.setStrokeWidth(dimen.D2P(1));
		debugStrokePaint.setAntiAlias(true);

		debugFillPaint = new Paint();
		debugFillPaint.setColor(0x55000000);
		debugFillPaint.setStyle(Style.FILL);
		debugFillPaint.setAntiAlias(true);

		debugAxisFillPaint = new Paint();
		debugAxisFillPaint.setColor(0x55FF0000);
		debugAxisFillPaint.setStyle(Style.FILL);
		debugAxisFillPaint.setAntiAlias(true);

		debugAxisLabelFillPaint = new Paint();
		debugAxisLabelFillPaint.setColor(0x5500FF00);
		debugAxisLabelFillPaint.setStyle(Style.FILL);
		debugAxisLabelFillPaint.setAntiAlias(true);

		debugLegendFillPaint = new Paint();
		debugLegendFillPaint.setColor(0x5500FFFF);
		debugLegendFillPaint.setStyle(Style.FILL);
		debugLegendFillPaint.setAntiAlias(true);

		debugTitleFillPaint = new Paint();
		debugTitleFillPaint.setColor(0x55FFFF00);
		debugTitleFillPaint.setStyle(Style.FILL);
		debugTitleFillPaint.setAntiAlias(true);

		titlePaint = new Paint();
		titlePaint.setColor(textColor);
		titlePaint.setTypeface(tfBold);
		titlePaint.setTextAlign(Align.CENTER);
		titlePaint.setTextSize(dimen.titleTextSize);
		titlePaint.setAntiAlias(true);

		labelPaint = new Paint();
		labelPaint.setColor(textColor);
		labelPaint.setTypeface(tf);
		labelPaint.setTextAlign(Align.CENTER);
		labelPaint.setTextSize(dimen.labelTextSize);
		labelPaint.setAntiAlias(true);

		axisPaint = new Paint();
		axisPaint.setColor(axisColor);
		axisPaint.setStyle(Style.STROKE);
		axisPaint.setStrokeWidth(dimen.D2P(1));
		axisPaint.setAntiAlias(true);

		axisTextPaint = new Paint();
		axisTextPaint.setColor(textColor);
		axisTextPaint.setTypeface(tf);
		axisTextPaint.setTextSize(dimen.axisTextSize);
		axisTextPaint.setAntiAlias(true);

		selectedPointTextPaint = new Paint();
		selectedPointTextPaint.setColor(selectedPointTextColor);
		selectedPointTextPaint.setTypeface(tf);
		selectedPointTextPaint.setTextSize(dimen.selectedPointLabelTextSize);
		selectedPointTextPaint.setTextAlign(Align.CENTER);
		selectedPointTextPaint.setAntiAlias(true);

		linePaint = new Paint();
		linePaint.setColor(lineColor);
		linePaint.setStyle(Style.STROKE);
		linePaint.setStrokeWidth(lineThickness);
		linePaint.setAntiAlias(true);

		pointPaint = new Paint();
		pointPaint.setColor(pointColor);
		pointPaint.setStyle(Style.FILL);
		pointPaint.setAntiAlias(true);

		chartLinePaint = new Paint();
		chartLinePaint.setColor(chartLineColor);
		chartLinePaint.setStyle(Style.STROKE);
		chartLinePaint.setStrokeWidth(dimen.D2P(1));
		chartLinePaint.setAntiAlias(true);

		backgroundPaint = new Paint();
		backgroundPaint.setColor(backgroundColor);
		backgroundPaint.setStyle(Style.FILL);
		backgroundPaint.setAntiAlias(false);

		chartBackgroundPaint = new Paint();
		chartBackgroundPaint.setColor(chartBackgroundColor);
		chartBackgroundPaint.setStyle(Style.FILL);
		chartBackgroundPaint.setAntiAlias(false);

		lineFillPaint = new Paint();
		lineFillPaint.setColor(lineColor);
		lineFillPaint.setAlpha(0);
		lineFillPaint.setStyle(Style.FILL);
		lineFillPaint.setAntiAlias(true);

		selectedPointLabelPaint = new Paint();
		selectedPointLabelPaint.setColor(lineColor);
		selectedPointLabelPaint.setStyle(Style.FILL);
		selectedPointLabelPaint.setAntiAlias(true);

		selectedPointLabelShadowPaint = new Paint();
		selectedPointLabelShadowPaint.setColor(0x20000000);
		selectedPointLabelShadowPaint.setStyle(Style.FILL_AND_STROKE);
		selectedPointLabelShadowPaint.setStrokeWidth(2);
		selectedPointLabelShadowPaint.setAntiAlias(true);

		noDataTextPaint = new Paint();
		noDataTextPaint.setColor(lineColor);
		noDataTextPaint.setTypeface(tf);
		noDataTextPaint.setTextSize(dimen.axisTextSize);
		noDataTextPaint.setTextAlign(Align.CENTER);
		noDataTextPaint.setAntiAlias(true);
		legendTextPaint = new Paint();
		legendTextPaint.setColor(textColor);
		legendTextPaint.setTypeface(tf);
		legendTextPaint.setTextSize(dimen.D2P(14));
		legendTextPaint.setTextAlign(Align.RIGHT);
		legendTextPaint.setAntiAlias(true);
		legendIconPaint = new Paint();
		legendIconPaint.setColor(lineColor);
		legendIconPaint.setStyle(Style.FILL);
		legendIconPaint.setAntiAlias(true);

	}

	/**
	 * Values need to be set to plot them.
	 * <p/>
	 * 
	 * @param data
	 *            data points to plot
	 */
	public void setChartData(List<DataSet> data) {
		this.chartDataSets = data;
		// An empty list clears nothing, so an earlier selection stays in place.
		if (data.size() > 0) {
			final DataSet dataSet = data.get(0);
			// The legend turns on from the first data set's name only, and is never turned off
			// here.
			if (dataSet.getDataSetName().length() > 0) {
				dimen.enableLegend(true);
			}
			final List<DataPoint> windowedData = dataSet.getWindowedDataPoints();
			if (windowedData.size() > 0) {
				// set the default point to be the last one.
				currentSelectedPoint = windowedData.get(windowedData.size() - 1);
			}
		}
	}

	public void setYAxisScale(YAxisScale scale) {
		this.yAxisScale = scale;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x;

		dimen.setChartDimen(tempRect);

		// Touches outside the chart area are ignored but still consumed, since true is returned.
		if (tempRect.rect.contains((int) event.getX(), (int) event.getY())) {
			DataPoint lastSelectedPoint = currentSelectedPoint;
			// hasMoved is never set, so ACTION_UP always re-checks the nearest point.
			boolean hasMoved = false;
			x = (int) event.getX();

			switch (event.getAction()) {
				// the selection follows the finger while dragging and is
				// updated again when it is lifted.
				case MotionEvent.ACTION_MOVE:
					currentSelectedPoint = detectClosestPoint(x);
					if (lastSelectedPoint != currentSelectedPoint) {
						// only re-render if it's different
						invalidateSelectedLabel();
						// performClick is called only when the selection actually changes.
						performClick();
					}
					break;

				case MotionEvent.ACTION_UP:
					if (!hasMoved) {
						currentSelectedPoint = detectClosestPoint(x);
						if (lastSelectedPoint != currentSelectedPoint) {
							// only re-render if it's different
							invalidateSelectedLabel();
							performClick();
						}
					}
					break;
			}
		}

		return true;
	}

	@Override
	public boolean performClick() {
		// For accessiblity purposes, make sure performClick gets called.
		return super.performClick();
	}

	private DataPoint detectClosestPoint(int evtX) {
		DataPoint p = null;
		// -1 marks that no point has been seen; the first point is taken as is and later ones only
		// replace it when strictly closer, so on a tie the earlier point wins.
		int selectedClosestDistance = -1;

		// All data sets are searched, and null is returned when none has windowed points.
		for (DataSet dSet : chartDataSets) {
			for (DataPoint thisDp : dSet.getWindowedDataPoints()) {
				int distance = Math.abs(evtX - thisDp.getBounds().centerX());

				if (selectedClosestDistance >= 0) {
					if (distance < selectedClosestDistance) {
						selectedClosestDistance = distance;
						p = thisDp;
					}
				} else {
					p = thisDp;
					selectedClosestDistance = distance;
				}
			}
		}

		return p;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		updateAnimation();

		render(canvas);
	}

	private void render(Canvas canvas) {
		int textHeightAxisText = getTextHeight("1y", axisTextPaint);
		int textHeightTitle = getTextHeight(chartTitle, titlePaint);
		int textHeightYAxisLabel = getTextHeight(yAxisLabel, labelPaint);
		int textHeightXAxisLabel = getTextHeight(xAxisLabel, labelPaint);
		int textHeightLegend = getTextHeight("legend text", legendTextPaint);
		int textHeightRightAxisLabel = getTextHeight("Right label", axisTextPaint);

		// set dimensions
		dimen.setSize(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom(), getWidth(), getHeight(), textHeightAxisText,
				textHeightYAxisLabel, textHeightXAxisLabel, textHeightTitle, textHeightLegend, textHeightRightAxisLabel);

		// background
		if (redrawBackgroundBitmap) {
			// Each layer bitmap is created once at the current view size and never recreated, so
			// later size changes keep the first size.
			if (backgroundBitmap == null) {
				backgroundBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Config.ARGB_8888);
				backgroundCanvas.setBitmap(backgroundBitmap);
			}

			// The flag is cleared before drawing so the layer is only redrawn after
			// invalidateEntireGraph sets it again.
			redrawBackgroundBitmap = false;

			drawBackground(backgroundCanvas);
			drawChartBackground(backgroundCanvas);

			// debugging
			if (isDebugging()) {
				drawDebugAreas(backgroundCanvas);
			}

			// text
			if (showTitle && chartTitle != null) {
				drawTitle(backgroundCanvas);
			}

			if (rightAxisLabels != null) {
				drawRightAxisLabels(backgroundCanvas);
			}

			// y axis label (rotated)
			if (showYAxisLabel && yAxisLabel != null) {
				drawYAxisLabel(backgroundCanvas);
			}

			// x axis label
			if (showXAxisLabel && xAxisLabel != null) {
				drawXAxisLabel(backgroundCanvas);
			}

			// axis lines
			if (drawAxis) {
				drawAxisLines(backgroundCanvas);
			}

			// y axis value labels
			if (yAxisScale != null) {
				drawYAxis(backgroundCanvas);
			}

			// legend
			if (hasChartData()) {
				for (DataSet dataSet : chartDataSets) {
					drawLegend(backgroundCanvas, dataSet);
				}
			}
		}

		if (redrawLineBitmap) {
			if (lineBitmap == null) {
				lineBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Config.ARGB_8888);
				lineCanvas.setBitmap(lineBitmap);
			}

			redrawLineBitmap = false;

			// graphed data
			if (hasChartData()) {
				// linePath and the paint effect are shared, so with several data sets each one
				// rebuilds the path and its own line is drawn in turn.
				for (DataSet dataSet : chartDataSets) {

					plotDataPoints(lineCanvas, dataSet.getWindowedDataPoints(), dataSet);

					updateLinePaintEffect();

					dimen.setChartAndXAxisDimen(tempRect);

					// clipRect on this long-lived canvas is never undone, so the clip stays in
					// place for later redraws of the line layer.
					lineCanvas.clipRect(tempRect.rect);

					// Before the animation starts nothing is drawn, so the line does not flash
					// fully before the reveal begins.
					if (animator.state != AnimationState.NOT_STARTED) {
						// lines
						lineCanvas.drawPath(linePath, linePaint);

						// fill
						if (fillUnderGraph) {
							lineCanvas.drawPath(lineFillPath, lineFillPaint);
						}
					}
				}
			} else {
				// no data
				dimen.setChartDimen(tempRect);
				lineCanvas.drawText("No data", tempRect.centerX(), tempRect.centerY(), noDataTextPaint);

			}
		}

		if (redrawSelectedPointBitmap) {
			if (selectedPointBitmap == null) {
				selectedPointBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Config.ARGB_8888);
				selectedPointCanvas.setBitmap(selectedPointBitmap);
			}

			redrawSelectedPointBitmap = false;

			// selected point
			if (currentSelectedPoint != null) {
				if (drawSelector) {

					drawSelectedPointLabel(selectedPointCanvas);
				}
			}
		}

		// draw background
		canvas.drawBitmap(backgroundBitmap, 0, 0, null);

		// draw lines / points
		canvas.drawBitmap(lineBitmap, 0, 0, null);

		canvas.drawBitmap(selectedPointBitmap, 0, 0, null);

	}

	private void drawLegend(Canvas canvas, DataSet dataSet) {
		if (dataSet.getDataSetName().length() > 0) {
			dimen.setLegendDimen(tempRect);
			legendTextPaint.getTextBounds(dataSet.getDataSetName(), 0, dataSet.getDataSetName().length(), textBoundsRect);
			canvas.drawText(dataSet.getDataSetName(), tempRect.right(), tempRect.centerY() + textBoundsRect.height() / 2f, legendTextPaint);

			// The legend box is drawn 10 px left of the text and is as wide as the legend row is
			// high.
			float right = tempRect.right() - textBoundsRect.width() - 10;
			float left = right - tempRect.height();

			canvas.drawRect(left, tempRect.top(), right, tempRect.bottom(), legendIconPaint);
		}
	}

	private void drawSelectedPointLabel(Canvas canvas) {
		float topBoundary = dimen.D2P(20);
		boolean pullArrowDown = false;
		boolean pullLabelLeft = false;

		// draw selected point
		dimen.setDataPointDimen(tempRect, currentSelectedPoint, (int) selectedPointRadius);
		if (selectedPointDrawable != null) {
			selectedPointDrawable.setBounds(tempRect.rect);
			selectedPointDrawable.draw(selectedPointCanvas);
		}

		// config must be set through setConfig before a point is selected, as it is read here
		// without a null check.
		String valueText = config.getCalculatedValueAsString(currentSelectedPoint.getValue());
		String labelText = String.format(selectedPointLabelFormat, valueText);
		selectedPointTextPaint.getTextBounds(labelText, 0, labelText.length(), textBoundsRect);

		dimen.setChartDimen(tempRect);
		// The label is flipped below the point when the space above it, text height plus 20 dp,
		// would leave the chart area.
		if (!tempRect.rect.contains(
				currentSelectedPoint.getPlotPointX(),
				currentSelectedPoint.getPlotPointY()
						- (int) (textBoundsRect.height() + dimen.D2P(DEF_SELECTED_POINT_RADIUS * 2)))) {
			pullArrowDown = true;
		}
		// When half the label width past the point would pass the chart's right edge, the label
		// box and text are moved 40 px left; the arrow stays over the point.
		if (tempRect.right() - (currentSelectedPoint.getPlotPointX() + textBoundsRect.width() / 2f) < 0) {
			pullLabelLeft = true;
		}

		// From here tempRect holds the text bounds, which are relative to the text baseline, so
		// the label shapes are built around the origin and then moved onto the point.
		tempRect.set(textBoundsRect);

		tempRect.setPadding(dimen.D2P(10));

		// big rectangle
		selectedLabelPath.reset();
		selectedLabelPath.moveTo(tempRect.left(), tempRect.top());
		selectedLabelPath.lineTo(tempRect.right(), tempRect.top());
		selectedLabelPath.lineTo(tempRect.right(), tempRect.bottom());
		selectedLabelPath.lineTo(tempRect.left(), tempRect.bottom());
		selectedLabelPath.close();

		// arrow
		selectedLabelArrowPath.reset();
		selectedLabelArrowPath.moveTo(tempRect.centerX() + 10, tempRect.bottom() - 1);
		selectedLabelArrowPath.lineTo(tempRect.centerX(), tempRect.bottom() + 7);
		selectedLabelArrowPath.lineTo(tempRect.centerX() - 10, tempRect.bottom() - 1);
		selectedLabelArrowPath.close();

		canvas.save();

		// The origin is set 20 dp below or above the point depending on which way the label
		// points.
		if (pullArrowDown) {
			canvas.translate(
					currentSelectedPoint.getPlotPointX() - tempRect.centerX(),
					currentSelectedPoint.getPlotPointY() + topBoundary);
		} else {
			canvas.translate(
					currentSelectedPoint.getPlotPointX() - tempRect.centerX(),
					currentSelectedPoint.getPlotPointY() - topBoundary);
		}

		canvas.save(); // both rectangles

		// flip the label shapes vertically when the arrow is pulled DOWN
		if (pullArrowDown) {
			// Mirroring around y = 0 turns the box and arrow upside down, so the arrow points up
			// at the point when the label sits below it.
			canvas.scale(1, -1, 0, 0);
		}
		canvas.save(); // both shadow rectangles

		// offset the SHADOW shapes
		if (pullArrowDown) {
			// Inside the flipped frame the offset is negated so the shadow still lands 2 px below
			// the shapes on screen.
			canvas.translate(0, -2);
		} else {
			canvas.translate(0, 2);
		}
		canvas.save(); // both shadow rectangles

		// shift the label box left when it would overflow on the right.
		if (pullLabelLeft) {
			canvas.translate(-40, 0);
		}
		canvas.drawPath(selectedLabelPath, selectedPointLabelShadowPaint);

		canvas.restore();

		canvas.drawPath(selectedLabelArrowPath, selectedPointLabelShadowPaint);

		canvas.restore();
		canvas.save(); // coloration rectangles

		// shift the label box left when it would overflow on the right.
		if (pullLabelLeft) {
			canvas.translate(-40, 0);
		}
		canvas.drawPath(selectedLabelPath, selectedPointLabelPaint);

		canvas.restore();

		canvas.drawPath(selectedLabelArrowPath, selectedPointLabelPaint);

		canvas.restore();

		// draw text
		canvas.save();

		if (pullArrowDown) {
			// The text is not flipped, so it is moved down to sit inside the mirrored box.
			canvas.translate(0, topBoundary - tempRect.height() * 0.25f);
		}

		if (pullLabelLeft) {
			canvas.translate(-40, 0);
		}
		canvas.drawText(labelText, tempRect.centerX(), 0f, selectedPointTextPaint);

		canvas.restore();

		canvas.restore();

		// The padding is cleared because tempRect is shared and other callers expect no padding.
		tempRect.setPadding(0f);
	}

	private void drawChartBackground(Canvas canvas) {
		dimen.setChartDimen(tempRect);
		if (chartBackgroundDrawable != null) {
			chartBackgroundDrawable.setBounds(tempRect.rect);
			chartBackgroundDrawable.draw(canvas);
		} else {
			canvas.drawRect(tempRect.rect, chartBackgroundPaint);
		}
	}

	private void drawBackground(Canvas canvas) {
		dimen.setMainDimen(tempRect, false);
		if (backgroundDrawable != null) {
			backgroundDrawable.setBounds(tempRect.rect);
			backgroundDrawable.draw(canvas);
		} else {
			canvas.drawRect(tempRect.rect, backgroundPaint);
		}
	}

	private int getTextHeight(String text, Paint paint) {
		if (text != null) {
			paint.getTextBounds(text, 0, text.length(), textBoundsRect);
			return textBoundsRect.height();
		} else {
			return 0;
		}
	}

	private void drawYAxis(Canvas canvas) {
		dimen.setChartDimen(tempRect);
		float chartRight = tempRect.right();

		dimen.setYAxisDimen(tempRect);

		axisTextPaint.setTextAlign(Align.RIGHT);
		// The 0.01 margin lets the maxY tick still be drawn when float steps build up rounding
		// error, e.g. 0 + 0.1 added ten times comes out just over 1.0.
		for (float i = yAxisScale.minY; i <= yAxisScale.maxY + 0.01f; i += yAxisScale.stepY) {
			float y;
			String axisText = config.getCalculatedValueAsString(i);
			int textHeight;

			textHeight = getTextHeight(axisText, axisTextPaint);

			y = tempRect.rect.top + getPointY(i, tempRect.rect.height());

			// small axis chart line
			if (drawSmallChartLines) {
				canvas.drawLine(tempRect.rect.right - dimen.D2P(5), y, tempRect.rect.right, y, axisPaint);
			}

			// axis text
			canvas.drawText(axisText, tempRect.rect.right - dimen.D2P(20), textHeight / 2f + y, axisTextPaint);

			// long horizontal chart line
			if (drawChartLines) {
				// The long grid line is skipped for tick values at or below zero, so the baseline
				// gets no horizontal line.
				if (i > 0) {
					canvas.drawLine(tempRect.rect.right, y, chartRight, y, chartLinePaint);
				}
			}

		}
	}

	private void plotDataPoints(Canvas canvas, List<DataPoint> chartData, DataSet dataSet) {
		DataPoint p;
		boolean linePathStarted = false;
		int dataPointCount = 0;
		PlotPoint pp;

		dimen.setChartDimen(tempRect);

		// text
		axisTextPaint.setTextAlign(Align.CENTER);

		linePath.reset();
		lineFillPath.reset();

		// A data set with no windowed points plots nothing and leaves the line paths empty.
		if (chartData.isEmpty()) {
			return;
		}

		// Every point gets an equal slot and is placed at the slot's centre (see
		// getDataPointPlotPoint); the width is an int divided by the list size, so the slot width
		// drops any remainder.
		float pointDiff = tempRect.rect.width() / chartData.size();

		for (Iterator<DataPoint> iterator = chartData.iterator(); iterator.hasNext(); ) {
			p = iterator.next();
			pp = getDataPointPlotPoint(p, dataPointCount, pointDiff);

			// draw the points / line
			if (dataPointCount == 0) {
				if (drawStartLine) {
					// dash that runs in from the left edge of the chart.
					linePath.moveTo(tempRect.rect.left, pp.y);
					linePath.lineTo(pp.x, pp.y);

					linePathStarted = true;
				}

				if (fillUnderGraph) {
					// move to bottom of the axis, draw up to the first point.
					lineFillPath.moveTo(pp.x, tempRect.rect.top + getPointY(yAxisScale.minY, tempRect.rect.height()));
					lineFillPath.lineTo(pp.x, pp.y);
				}

				// When drawStartLine already started the path from the left edge, the line carries
				// on from there rather than starting a new subpath.
				if (linePathStarted == false) {
					// draw main graph line.
					linePath.moveTo(pp.x, pp.y);
				}

			} else if (dataPointCount == chartData.size() - 1 && fillUnderGraph) {
				// last point: line from graph point, down to bottom of axis
				lineFillPath.lineTo(pp.x, pp.y);
				lineFillPath.lineTo(pp.x, tempRect.rect.top + getPointY(yAxisScale.minY, tempRect.rect.height()));
				lineFillPath.close();

				linePath.lineTo(pp.x, pp.y);
			} else {
				if (fillUnderGraph) {
					lineFillPath.lineTo(pp.x, pp.y);
				}

				// draw the default line.
				linePath.lineTo(pp.x, pp.y);
			}

			// tempRect is changed to the x axis band here, so the line path math above must come
			// first; getDataPointPlotPoint resets it to the chart area for the next point.
			dimen.setXAxisDimen(tempRect);

			if (drawSmallChartLines) {
				canvas.drawLine(pp.x, tempRect.rect.top, pp.x, tempRect.rect.top + dimen.D2P(5), axisPaint);
			}

			// x axis data point text,even if the point isn't showing
			canvas.drawText(p.getName(), pp.x, tempRect.rect.top + dimen.D2P(20), axisTextPaint);

			dataPointCount++;
		}

		// Points are clipped to the chart area plus the x axis band, so a point at the very bottom
		// is not cut off.
		dimen.setChartAndXAxisDimen(tempRect);
		canvas.clipRect(tempRect.rect);
		for (Iterator<DataPoint> iterator = chartData.iterator(); iterator.hasNext(); ) {
			p = iterator.next();

			// Point styles: 1 is a cross, 2 a circle, 3 the custom drawable, 0 or any other value
			// draws no point.
			switch (pointStyle) {
				case 1:
					plotCrossPoint(canvas, p.getPlotPointX(), p.getPlotPointY());
					break;
				case 2:
					plotCirclePoint(canvas, p.getPlotPointX(), p.getPlotPointY());
					break;
				case 3:
					// Style 3 needs chart_point_drawable to be set, since plotCustomPoint uses
					// pointDrawable without a null check.
					plotCustomPoint(canvas, p.getPlotPointX(), p.getPlotPointY());
					break;
				case 0:
				default:
					break;
			}
		}
	}

	private PlotPoint getDataPointPlotPoint(DataPoint p, int count, float pointDiff) {
		PlotPoint pp;
		float x, y;

		dimen.setChartDimen(tempRect);

		// With a 300 px chart and 3 points each slot is 100 px, so the points land at left + 50,
		// 150 and 250.
		x = tempRect.rect.left + (count * pointDiff) + (pointDiff / 2f);
		y = tempRect.rect.top + getPointY(p.getValue().doubleValue(), tempRect.rect.height());
		pp = new PlotPoint(x, y);

		// The plot position is stored on the point itself; detectClosestPoint and the selection
		// label later read it, so they only see positions from the last line redraw.
		p.setPlotPointX((int) x);
		p.setPlotPointY((int) y);
		p.setBounds();

		return pp;
	}

	private void plotCrossPoint(Canvas canvas, float px, float py) {
		canvas.drawLine(px - 5, py - 5, px + 5, py + 5, axisPaint);
		canvas.drawLine(px - 5, py + 5, px + 5, py - 5, axisPaint);
	}

	private void plotCirclePoint(Canvas canvas, float px, float py) {
		canvas.drawCircle(px, py, circlePointRadius, pointPaint);
	}

	private void plotCustomPoint(Canvas canvas, float px, float py) {
		pointDrawable.setBounds((int) (px - circlePointRadius), (int) (py - circlePointRadius), (int) (px + circlePointRadius), (int) (py + circlePointRadius));
		pointDrawable.draw(canvas);
	}

	private void drawAxisLines(Canvas canvas) {
		dimen.setChartDimen(tempRect);
		// y axis
		canvas.drawLine(tempRect.rect.left, tempRect.rect.top, tempRect.rect.left, tempRect.rect.bottom, axisPaint);
		// x axis
		canvas.drawLine(tempRect.rect.left, tempRect.rect.bottom, tempRect.rect.right, tempRect.rect.bottom, axisPaint);
	}

	private void drawXAxisLabel(Canvas canvas) {
		dimen.setXAxisLabelDimen(tempRect);

		// x axis label
		int textHeight;

		textHeight = getTextHeight(xAxisLabel, labelPaint);
		canvas.drawText(xAxisLabel, tempRect.centerX(), tempRect.centerY() + textHeight / 2, labelPaint);
	}

	private void drawYAxisLabel(Canvas canvas) {
		canvas.save();
		dimen.setYAxisLabelDimen(tempRect);
		// The label is turned to read bottom to top around the centre of its area.
		canvas.rotate(270, tempRect.rect.centerX(), tempRect.rect.centerY());
		int textHeight;

		textHeight = getTextHeight(yAxisLabel, labelPaint);
		canvas.drawText(yAxisLabel, tempRect.centerX(), tempRect.centerY() + textHeight / 2, labelPaint);

		canvas.restore();
	}

	private void drawRightAxisLabels(Canvas canvas) {
		dimen.setYRightAxisDimen(tempRect);
		// The right axis height is split into one equal section per label; an empty list divides
		// by zero.
		float sectionHeight = tempRect.height() / rightAxisLabels.size();
		float tx = tempRect.centerX() - dimen.getAxisTextHeight() / 2f;
		float ty;
		float tyHeight;

		int counter = 0;
		for (String label : rightAxisLabels) {
			canvas.save();
			tyHeight = axisTextPaint.measureText(label);
			// Each label is centred in its section: half the section up from its bottom edge, then
			// half the text length up again, since the text is turned 90 degrees.
			ty = tempRect.top() + (counter + 1) * sectionHeight;
			ty -= sectionHeight / 2f;

			ty -= tyHeight / 2f;
			canvas.rotate(90, tx, ty);
			canvas.drawText(label, tx, ty, axisTextPaint);

			counter++;
			canvas.restore();
		}

	}

	private void drawTitle(Canvas canvas) {
		dimen.setTitleDimen(tempRect);

		// title
		int textHeight;

		textHeight = getTextHeight(chartTitle, titlePaint);
		canvas.drawText(chartTitle, tempRect.rect.centerX(), tempRect.rect.centerY() + textHeight / 2, titlePaint);
	}

	private void drawDebugAreas(Canvas canvas) {
		dimen.setMainDimen(tempRect, true);
		canvas.drawRect(tempRect.rect, debugStrokePaint);

		// Chart top region
		dimen.setChartTopDimen(tempRect);
		canvas.drawRect(tempRect.rect, debugStrokePaint);

		// title
		dimen.setTitleDimen(tempRect);
		canvas.drawRect(tempRect.rect, debugTitleFillPaint);

		// legend
		dimen.setLegendDimen(tempRect);
		canvas.drawRect(tempRect.rect, debugLegendFillPaint);

		// y axis label
		dimen.setYAxisLabelDimen(tempRect);
		canvas.drawRect(tempRect.rect, debugAxisLabelFillPaint);

		// y axis
		dimen.setYAxisDimen(tempRect);
		canvas.drawRect(tempRect.rect, debugAxisFillPaint);

		// x axis label
		dimen.setXAxisLabelDimen(tempRect);
		canvas.drawRect(tempRect.rect, debugAxisLabelFillPaint);

		// x axis
		dimen.setXAxisDimen(tempRect);
		canvas.drawRect(tempRect.rect, debugAxisFillPaint);

		// y right axis
		dimen.setYRightAxisDimen(tempRect);
		canvas.drawRect(tempRect.rect, debugAxisFillPaint);

		// actual chart area (without any axis)
		dimen.setChartDimen(tempRect);
		canvas.drawRect(tempRect.rect, debugFillPaint);
	}

	private boolean hasChartData() {
		boolean set = false;

		// Only the first data set is checked for windowed points; a y axis scale is needed too,
		// since every plotted y uses it.
		if ((chartDataSets != null) && (chartDataSets.size() > 0) && (chartDataSets.get(0).getWindowedDataPoints().size() > 0)) {
			set = true;
		}

		return set && (yAxisScale != null);
	}

	/**
	 * Converts a value to a y pixel offset using the current {@link YAxisScale}.
	 * 
	 * @param y
	 *            the y value
	 * @param maxHeight
	 *            the height of the plotting area
	 * @return the y pixel value
	 */
	private float getPointY(double y, float maxHeight) {
		return getPointY(y, yAxisScale.minY, yAxisScale.maxY, maxHeight);
	}

	/**
	 * Converts a value within [min, max] to a y pixel offset from the top of the plotting area.
	 * 
	 * @param y
	 *            the y value
	 * @param maxHeight
	 *            the height of the plotting area
	 * @return the y pixel value
	 */
	private float getPointY(double y, double min, double max, float maxHeight) {
		// Maps y linearly to a pixel offset from the top: the value is scaled to a 0..1 share of
		// max - min, then flipped so min lands at maxHeight and max at 0. With min 0, max 10, y
		// 2.5 and a height of 200 the result is 150.
		double newY = y;
		// If max equals min this divides by zero and the result is not a finite number.
		double range = max - min;
		double share = (newY - min) * 100D;
		share /= range;

		// The multiply by 100 and divide by 100 cancel out; the share stays y's fraction of the
		// range.
		share /= 100f;
		newY = share;
		return (float) (maxHeight - (newY * maxHeight));
	}

	/**
	 * Show chart title.
	 * <p/>
	 * 
	 * @param b
	 *            true or false displayed.
	 */
	public void showTitle(boolean b) {
		showTitle = b;
		dimen.enableTitle(b);
	}

	/**
	 * Is the title showing.
	 * <p/>
	 * 
	 * @return boolean value.
	 */
	public boolean isShowTitle() {
		return showTitle;
	}

	/**
	 * Show the Y axis label, on the left next to the axis text values.
	 * <p/>
	 * 
	 * @param b
	 *            value
	 */
	public void showYAxisLabel(boolean b) {
		showYAxisLabel = b;
		dimen.enableYAxisLabel(b);

	}

	/**
	 * Is the Y axis label showing.
	 * <p/>
	 * 
	 * @return boolean value.
	 */
	public boolean isShowYAxisLabel() {
		return showYAxisLabel;
	}

	/**
	 * Show X axis label, below the axis text values.
	 * <p/>
	 * 
	 * @param b
	 *            boolean value
	 */
	public void showXAxisLabel(boolean b) {
		showXAxisLabel = b;
		dimen.enableXAxisLabel(b);
	}

	/**
	 * Is the X axis label visible.
	 * <p/>
	 * 
	 * @return the boolean value
	 */
	public boolean isShowXAxisLabel() {
		return showXAxisLabel;
	}

	/**
	 * Turn debugging on and off. Will draw all the different components of the graph with visible sections.
	 * <p/>
	 * 
	 * @param b
	 *            the on/off value for debugging visuals.
	 */
	public void setDebug(boolean b) {
		isDebugging = b;
	}

	/**
	 * See if debugging is visible.
	 * <p/>
	 * 
	 * @return the boolean value of it being visible or not.
	 */
	public boolean isDebugging() {
		return isDebugging;
	}

	/**
	 * Sets the text that is show as the title of this Chart.
	 * <p/>
	 * 
	 * @param title
	 *            the text to be shown
	 */
	public void setTitle(String title) {
		this.chartTitle = title;
	}

	/**
	 * Retrieve the title.
	 * <p/>
	 * 
	 * @return the string title.
	 */
	public String getTitle() {
		return chartTitle;
	}

	/**
	 * Set the label of the Y axis.
	 * <p/>
	 * 
	 * @param axisLabel
	 *            string of the label.
	 */
	public void setYAxisLabel(String axisLabel) {
		this.yAxisLabel = axisLabel;
	}

	/**
	 * Retrieve Y axis label.
	 * <p/>
	 * 
	 * @return string value.
	 */
	public String getYAxisLabel() {
		return yAxisLabel;
	}

	/**
	 * Set the X axis label.
	 * <p/>
	 * 
	 * @param axisLabel
	 *            string value.
	 */
	public void setXAxisLabel(String axisLabel) {
		this.xAxisLabel = axisLabel;
	}

	/**
	 * Get the X axis label value.
	 * 
	 * @return string value.
	 */
	public String getXAxisLabel() {
		return xAxisLabel;
	}

    /**
     * Set the text for each row displayed on the right Y axis.
     * <p/>
     * @param labels the text displayed.
     */
    public void setRightAxisLabels(List<String> labels) {
        this.rightAxisLabels = labels;
        dimen.enableYRightAxis(true);
    }

    /**
     * Retrieves the right Y axis label texts.
     * <p/>
     * @return the List of labels.
     */
    public List<String> getRightAxisLabels() {
        return rightAxisLabels;
    }

	/**
	 * Invalidate the view, forcing a repaint from the cached bitmaps.
	 */
	@Override
	public void invalidate() {
		super.invalidate();
	}

	/**
	 * Clears the line and selected point layers so they are redrawn on the next draw pass.
	 */
	public void invalidateChartArea() {
		// Clearing the line and selection layers before setting the flags means the next draw
		// starts from empty bitmaps.
		lineCanvas.drawColor(0, Mode.CLEAR);
		redrawLineBitmap = true;
		selectedPointCanvas.drawColor(0, Mode.CLEAR);
		redrawSelectedPointBitmap = true;
		super.invalidate();
	}

	/**
	 * Invalidate the entire graph. Drawing a blank transparent background on canvas.
	 */
	public void invalidateEntireGraph() {
		// Needs initDrawingObjects to have run, as the canvases are created there.
		backgroundCanvas.drawColor(0, Mode.CLEAR);
		redrawBackgroundBitmap = true;
		invalidateChartArea();
	}

	/**
	 * Clears the selected point layer so only the selection label is redrawn, leaving the background and the graph
	 * untouched.
	 */
	public void invalidateSelectedLabel() {
		selectedPointCanvas.drawColor(0, Mode.CLEAR);
		redrawSelectedPointBitmap = true;
		super.invalidate();
	}

	/**
	 * Chart dimensions. All drawing components of this widget will be drawn according to these dimensions.
	 */
	private ChartDimen dimen;

	/**
	 * Inner class representing a class of fields and values representing the dimensions and padding of various
	 * features/components of the chart.
	 * <p/>
	 */
	class ChartDimen {

		// text sizes
		private static final int TITLE_TEXT_SIZE = 16;
		private static final int LABEL_TEXT_SIZE = 12;
		private static final int AXIS_TEXT_SIZE = 12;
		private static final int SELECTED_POINT_LABEL_TEXT_SIZE = 14;

		// canvas size
		private PRect main;
		private PRect chartTop;
		private PRect chartArea;

		// title sizes
		private PRect title;

		// y axis area
		private PRect yAxis;
		private PRect yAxisLabel;
		private PRect yRightAxis;

        // x axis area
        private PRect xAxis;
        private PRect xAxisLabel;

		// legend
		private PRect legend;

		// max extents of these measurements
		private float titleHeight;
		private float yAxisLabelWidth;
		private float yAxisWidth;
		private float yAxisRightWidth;
		private float xAxisLabelHeight;
		private float xAxisHeight;
		private float legendWidth;
		private float legendHeight;

		// text sizes
		private float titleTextSize;
		private float labelTextSize;
		private float axisTextSize;
		private float selectedPointLabelTextSize;
		private float axisTextHeight;

		// visibility of components
		private boolean enableXAxisLabel = false;
		private boolean enableYAxisLabel = false;
        private boolean enableYRightAxis = false;
		private boolean enableTitle = false;
		private boolean enableLegend = false;

		public ChartDimen() {
			main = new PRect();
			chartTop = new PRect();
			chartArea = new PRect();
			title = new PRect();
			yAxis = new PRect();
			yAxisLabel = new PRect();
            yRightAxis = new PRect();
			xAxis = new PRect();
			xAxisLabel = new PRect();
			legend = new PRect();
		}

		public void setSize(int padL, int padT, int padR, int padB, int w, int h, int axisH, int yAxisLabelH, int xAxisLabelH, int titleH,
				int legendH, int rightAxisH) {
			// zero based main size -- no padding
			main.rect.set(0, 0, w, h);

			// component heights/widths
			titleHeight = enableTitle ? titleH : 0;
			// The legend takes the right quarter of the view; its height matches the title when
			// there is one, else one legend text line.
			legendWidth = enableLegend ? (float) (main.width() * 0.25) : 0;
			if (enableTitle) {
				legendHeight = enableLegend ? titleHeight : 0;
			} else {
				legendHeight = enableLegend ? legendH : 0;
			}
			yAxisLabelWidth = enableYAxisLabel ? yAxisLabelH : 0;
			xAxisLabelHeight = enableXAxisLabel ? xAxisLabelH : 0;
			// The y axis band is always 50 dp wide, and the x axis band is the axis text height
			// plus 25 dp.
			yAxisWidth = D2P(50);
			xAxisHeight = axisH + D2P(25);
			yAxisRightWidth = enableYRightAxis ? rightAxisH + D2P(15) : 0;

			// bounds (top, bottom, left, right) of components.
			// legend
			legend.rect.set((int) (main.right() - legendWidth), main.top(), main.right(), (int) (main.top() + legendHeight));
			// title
			title.rect.set(main.left(), main.top(), legend.left(), (int) (main.top() + titleHeight));
			// chart top section, a fixed gap above the chart area
			int top = main.top();
			if (enableTitle) {
				top = title.bottom();
			} else if (enableLegend) {
				top = legend.bottom();
			}
			// A 15 dp gap sits under the title, or the legend when there is no title, before the
			// chart area.
			chartTop.rect.set(main.left(), top, main.right(), (int) D2P(15) + top);
			// y axis label
			top = chartTop.bottom();
			yAxisLabel.rect.set(main.left(), top, (int) (main.left() + yAxisLabelWidth), (int) (main.bottom() - (xAxisHeight + xAxisLabelHeight)));
			// y axis
			yAxis.rect.set(yAxisLabel.right(), top, (int) (yAxisLabel.right() + yAxisWidth), yAxisLabel.bottom());
			// y axis right
			yRightAxis.rect.set((int) (main.right() - yAxisRightWidth), top, main.right(), yAxisLabel.bottom());
            // x axis label
			xAxisLabel.rect.set(yAxis.right(), (int) (main.bottom() - xAxisLabelHeight), yRightAxis.left(), main.bottom());
			// x axis
			xAxis.rect.set(yAxis.right(), (int) (xAxisLabel.top() - xAxisHeight), xAxisLabel.right(), xAxisLabel.top());
			// chart area within axis boundaries
			chartArea.rect.set(yAxis.right(), chartTop.bottom(), yRightAxis.left(), xAxis.top());
		}

		public void setDataPointDimen(PRect rect, DataPoint p, int pntRadius) {
			rect.rect.set(p.getPlotPointX() - pntRadius, p.getPlotPointY() - pntRadius, p.getPlotPointX() + pntRadius, p.getPlotPointY() + pntRadius);
		}

		public void setMainDimen(PRect rect, boolean includePadding) {
			if (includePadding) {
				rect.set(main);
			} else {
				rect.setNoPadding(main);
			}
		}

		public void setChartTopDimen(PRect rect) {
			rect.set(chartTop);
		}

		public void setChartDimen(PRect rect) {
			rect.set(chartArea);
		}

		public void setChartAndXAxisDimen(PRect rect) {
			// Covers the chart area and the x axis band below it, so drawing can run down into the
			// axis labels.
			rect.rect.set(chartArea.left(), chartArea.top(), chartArea.right(), xAxis.bottom());
		}

		public void setTitleDimen(PRect rect) {
			rect.set(title);
		}

		public void setYAxisDimen(PRect rect) {
			rect.set(yAxis);
		}

		public void setYAxisLabelDimen(PRect rect) {
			rect.set(yAxisLabel);
		}

        public void setYRightAxisDimen(PRect rect) {
            rect.set(yRightAxis);
        }

		public void setXAxisDimen(PRect rect) {
			rect.set(xAxis);
		}

		public void setXAxisLabelDimen(PRect rect) {
			rect.set(xAxisLabel);
		}

		public void setLegendDimen(PRect rect) {
			rect.set(legend);
		}

		public void enableTitle(boolean b) {
			this.enableTitle = b;
		}

		public void enableLegend(boolean b) {
			this.enableLegend = b;
		}

		public void enableYAxisLabel(boolean b) {
			this.enableYAxisLabel = b;
		}

		public void enableXAxisLabel(boolean b) {
			this.enableXAxisLabel = b;
		}

        public void enableYRightAxis(boolean b) {
            this.enableYRightAxis = b;
        }

		public void setTitleTextSize(float textSize) {
			this.titleTextSize = textSize;
		}

		public void setLabelTextSize(float textSize) {
			this.labelTextSize = textSize;
		}

		public void setAxisTextSize(float textSize) {
			this.axisTextSize = textSize;
		}

		public void setSelectedPointLabelTextSize(float textSize) {
			this.selectedPointLabelTextSize = textSize;
		}

	    public void setAxisTextHeight(float textHeight) {
		    this.axisTextHeight = textHeight;
	    }

	    public float getAxisTextHeight() {
		    return axisTextHeight;
	    }

	    /**
		 * Convenience method to convert DP values to PX.
		 * <p/>
		 * 
		 * @param dp
		 *            int to be converted.
		 * @return the float px value
		 */
		float D2P(int dp) {
			// Converts dp to pixels using the current screen density.
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
		}
	}


	/**
	 * Wrapper around a {@link Rect} supporting padding of values. This class will help in
	 * handling common functions of rectangle and padded rectangle areas.
	 * <p/>
	 */
	class PRect {
		private Rect rect;

		// paddings, changed at will of holding rectangle to be redrawn.
		private float leftPadding;
		private float topPadding;
		private float rightPadding;
		private float bottomPadding;

		public PRect() {
			rect = new Rect();
		}

		/**
		 * Left value of the region with padding considered.
		 * <p/>
		 * 
		 * @return integer value of the dimensions.
		 */
		public int left() {
			// Padding grows the rect outward on every side, so positive padding makes it larger.
			return (int) (rect.left - leftPadding);
		}

		/**
		 * Top value of the region with padding considered.
		 * <p/>
		 * 
		 * @return integer value of the dimensions.
		 */
		public int top() {
			return (int) (rect.top - topPadding);
		}

		/**
		 * Right value of the region with padding considered.
		 * <p/>
		 * 
		 * @return integer value of the dimensions.
		 */
		public int right() {
			return (int) (rect.right + rightPadding);
		}

		/**
		 * Bottom value of the region with padding considered.
		 * <p/>
		 * 
		 * @return integer value of the dimensions.
		 */
		public int bottom() {
			return (int) (rect.bottom + bottomPadding);
		}

		/**
		 * X value of the center of the rectangle with padding considered.
		 * <p/>
		 * 
		 * @return integer value of the dimensions.
		 */
		public int centerX() {
			// Integer division rounds the half width down, e.g. left 0 and width 5 give a centre
			// of 2.
			return left() + width() / 2;
		}

		/**
		 * Y value of the center of the rectangle with padding considered.
		 * <p/>
		 * 
		 * @return integer value of the dimensions.
		 */
		public int centerY() {
			return top() + height() / 2;
		}

		/**
		 * Size of the width of the rectangle with padding considered.
		 * <p/>
		 * 
		 * @return integer value of the dimensions.
		 */
		private int width() {
			return right() - left();
		}

		/**
		 * Size of the height of the rectangle with padding considered.
		 * <p/>
		 * 
		 * @return integer value of the dimensions.
		 */
		private int height() {
			return bottom() - top();
		}

		/**
		 * Indicates the size of the border placed around the basic rectangle.
		 * <p/>
		 * 
		 * @param padding
		 *            the size of the added surrounding edges.
		 */
		public void setPadding(float padding) {
			leftPadding = padding;
			topPadding = padding;
			rightPadding = padding;
			bottomPadding = padding;
		}

		/**
		 * See {@link com.briderix.graph.Chart.PRect#setPadding(float)}.
		 * <p/>
		 * 
		 * @param left
		 *            size of left border.
		 */
		public void setLeftPadding(float left) {
			this.leftPadding = left;
		}

		/**
		 * See {@link com.briderix.graph.Chart.PRect#setPadding(float)} .
		 * <p/>
		 * 
		 * @param top
		 *            size of the top border.
		 */
		public void setTopPadding(float top) {
			this.topPadding = top;
		}

		/**
		 * See {@link com.briderix.graph.Chart.PRect#setPadding(float)}.
		 * <p/>
		 * 
		 * @param right
		 *            size of the right side border.
		 */
		public void setRightPadding(float right) {
			this.rightPadding = right;
		}

		/**
		 * See {@link com.briderix.graph.Chart.PRect#setPadding(float)} .
		 * <p/>
		 * 
		 * @param bottom
		 *            size of the bottom border.
		 */
		public void setBottomPadding(float bottom) {
			this.bottomPadding = bottom;
		}

		/**
		 * Set the dimensions of this rectangle. If values different from left, top, right and bottom are required, calculate the
		 * required padding BEFORE using them and import as whole.
		 * <p/>
		 * 
		 * @param r
		 *            the {@link Rect} object to be copied from.
		 */
		public void set(Rect r) {
			rect.set(r);
		}

		/**
		 * Copies the source rectangle and its padding, then folds the padded edges into the rectangle bounds.
		 * 
		 * @param r
		 *            the {@link Chart.PRect} rectangle that has the same structure. This will be copied over to this object.
		 */
		public void set(PRect r) {
			// Padding is folded into the bounds, so later reads of rect, such as contains or
			// setBounds, see the padded size.
			setNoPadding(r);
			rect.left = left();
			rect.top = top();
			rect.right = right();
			rect.bottom = bottom();
		}

		/**
		 * See {@link com.briderix.graph.Chart.PRect#set(PRect) }.
		 * <p/>
		 * 
		 * @param pRect
		 *            the dimensions to be duplicated.
		 */
		public void setNoPadding(PRect pRect) {
			this.rect.set(pRect.rect);

			this.leftPadding = pRect.leftPadding;
			this.topPadding = pRect.topPadding;
			this.rightPadding = pRect.rightPadding;
			this.bottomPadding = pRect.bottomPadding;
		}

		/**
		 * see {@link Object#toString()}.
		 * <p/>
		 * 
		 * @return the string value
		 */
		public String toString() {
			StringBuilder fields = new StringBuilder();

			fields.append("l").append(String.format("='%s'", this.rect.left));
			fields.append(", t").append(String.format("='%s'", this.rect.top));
			fields.append(", r").append(String.format("='%s'", this.rect.right));
			fields.append(", b").append(String.format("='%s'", this.rect.bottom));

			return String.format("[%s]", fields.toString());
		}
	}

	/**
	 * Inner class holding the range and step of the Y axis.
	 * <p/>
	 */
	public class YAxisScale {
		float minY;
		float maxY;
		float stepY;

		public YAxisScale(float minY, float maxY, float stepY) {
			this.minY = minY;
			this.maxY = maxY;
			this.stepY = stepY;
		}
	}

	/**
	 * This class will hold two values representing the x-y backing of plotted
	 * points.
	 */
	class PlotPoint {
		float x;
		float y;

		public PlotPoint(float px, float py) {
			this.x = px;
			this.y = py;
		}
	}

	/**
	 * An inner class used to power the animation mechanisms on the graph.
	 * <p/>
	 */
	private class ChartAnimator {
		private final int FPS = 60;
		private final int FPS_DELAY = 17;

		private Handler animationHandler;
		private AccelerateDecelerateInterpolator interp;
		private long animLengthMillis;
		private long delay;
		private AnimationState state;

		private Runnable animationRunner;
		private AnimationTickEvent eventListener;
		private int tickCount;

		public ChartAnimator(long delay, long animLength, AnimationTickEvent eventListener) {
			this.interp = new AccelerateDecelerateInterpolator();
			this.animationHandler = new Handler();
			this.animationRunner = new Runnable() {
				@Override
				public void run() {
					tickCount++;

					// the first tick only waits for the start delay
					if (tickCount - 1 == 0 && ChartAnimator.this.delay > 0) {
						postTick(this, ChartAnimator.this.delay);
					} else {
						// The progress is the elapsed milliseconds over the run length, counting
						// each tick as FPS_DELAY (17) ms: with a 3000 ms run, tick 88 gives
						// 1496/3000, about 0.5, before interpolation.
						float percent = interp.getInterpolation((float) (tickCount * FPS_DELAY) / animLengthMillis);
						ChartAnimator.this.eventListener.animationUpdate(percent);
						ChartAnimator.this.eventListener.animationInvalidate();

						// The run ends on the first tick where tickCount * 17 passes
						// animLengthMillis; for 3000 ms that is tick 177.
						if (tickCount * FPS_DELAY > animLengthMillis) {
							stopAnimation();
						} else {
							// run again for the next tick.
							postTick(this, FPS_DELAY);
						}
					}
				}
			};
			this.delay = delay;
			this.animLengthMillis = animLength;
			this.state = AnimationState.NOT_STARTED;
			this.eventListener = eventListener;
		}

		/**
		 * See {@link com.briderix.graph.Chart.ChartAnimator#ChartAnimator}.
		 * 
		 * @param choice
		 *            animation state choice (mainly NOT_STARTED and NOT_ANIMATED)
		 */
		public ChartAnimator(AnimationState choice) {
			this.interp = new AccelerateDecelerateInterpolator();
			this.animationHandler = new Handler();
			this.animationRunner = new Runnable() {
				@Override
				public void run() {
					tickCount++;

					// the first tick only waits for the start delay
					if (tickCount - 1 == 0 && delay > 0) {
						postTick(this, delay);
					} else {
						float percent = interp.getInterpolation((float) (tickCount * FPS_DELAY) / animLengthMillis);
						eventListener.animationUpdate(percent);
						eventListener.animationInvalidate();

						if (tickCount * FPS_DELAY > animLengthMillis) {
							stopAnimation();
						} else {
							// run again for the next tick.
							postTick(this, FPS_DELAY);
						}
					}
				}
			};

			// Any choice other than NOT_ANIMATED starts the animator in NOT_STARTED.
			switch (choice) {
				case NOT_ANIMATED:
					state = AnimationState.NOT_ANIMATED;
					break;

				default:
					state = AnimationState.NOT_STARTED;
					break;
			}
		}

		private void postTick(Runnable tick, long delay) {
			animationHandler.postDelayed(tick, delay);
		}

		public void startAnimation() {
			// A NOT_ANIMATED animator never changes state, so the chart always draws fully
			// revealed.
			if (state != AnimationState.NOT_ANIMATED) {
				state = AnimationState.IN_PROGRESS;
				tickCount = 0;
				eventListener.animationReset();

				// Removing any pending tick first keeps a restart from running two tick chains on
				// the same handler at once.
				animationHandler.removeCallbacks(animationRunner);
				animationHandler.post(animationRunner);
			}

		}

		private void stopAnimation() {
			if (state != AnimationState.NOT_ANIMATED) {
				animationHandler.removeCallbacks(animationRunner);

				// A stop during a run counts as completed, so updateAnimation shows the full line
				// and the selector; a stop from any other animated state goes back to NOT_STARTED.
				if (state == AnimationState.IN_PROGRESS) {
					state = AnimationState.COMPLETED;
				} else {
					state = AnimationState.NOT_STARTED;
				}
			}
		}
	}

	/**
	 * Enum representing the various state the animation may be in.
	 * <p/>
	 */
	public enum AnimationState {
		NOT_ANIMATED, NOT_STARTED, IN_PROGRESS, COMPLETED
	}

	/**
	 * Callbacks fired by the chart animator.
	 * <p/>
	 */
	public interface AnimationTickEvent {
		/**
		 * Called on each animation tick with the interpolated progress of the animation.
		 * <p/>
		 * 
		 * @param percentComplete
		 *            percent complete.
		 */
		void animationUpdate(float percentComplete);

		/**
		 * Called when the animation is (re)started.
		 */
		void animationReset();

		/**
		 * Called after each update when the chart needs to be redrawn.
		 */
		void animationInvalidate();
	}

}
