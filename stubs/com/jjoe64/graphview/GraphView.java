// Stands in for the GraphView 3.x library, which no registry serves: only the members the app calls.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Draws the title and each series' points that lie in the viewport, joined by lines. */
public class GraphView extends View {

	public static class GraphViewData {
		final double valueX, valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	private final String mTitle;
	private final List<GraphViewSeries> mSeries = new ArrayList<GraphViewSeries>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ScaleGestureDetector mScaleDetector;
	private double mStart, mSize = 1;
	private boolean mScalable;

	public GraphView(Context context, String title) {
		super(context);
		mTitle = title;
		mPaint.setTextSize(24);
		mPaint.setStrokeWidth(3);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				setViewPort(mStart, mSize / detector.getScaleFactor());
				return true;
			}
		});
	}

	public void addSeries(GraphViewSeries series) {
		mSeries.add(series);
		series.graphs.add(this);
		invalidate();
	}

	public void setViewPort(double start, double size) {
		mStart = start;
		mSize = size;
		invalidate();
	}

	public void setScalable(boolean scalable) {
		mScalable = scalable;
	}

	void scrollToEnd(double x) {
		setViewPort(Math.max(x - mSize, mStart), mSize);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mScalable && mScaleDetector.onTouchEvent(event);
	}

	private boolean inView(GraphViewData d) {
		return d.valueX >= mStart && d.valueX <= mStart + mSize;
	}

	/**
	 * Draws only the title and the series lines, with no grid or axis labels, unlike GraphView,
	 * which also draws axis labels.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth(), height = getHeight(), top = 32;
		mPaint.setColor(Color.WHITE);
		canvas.drawText(mTitle, 4, 24, mPaint);
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (GraphViewSeries s : mSeries)
			for (GraphViewData d : s.data)
				if (inView(d)) {
					minY = Math.min(minY, d.valueY);
					maxY = Math.max(maxY, d.valueY);
				}
		double rangeY = Math.max(maxY - minY, 1);
		mPaint.setColor(Color.CYAN);
		for (GraphViewSeries s : mSeries) {
			float lastX = 0, lastY = 0;
			boolean first = true;
			for (GraphViewData d : s.data) {
				if (!inView(d)) continue;
				float x = (float) ((d.valueX - mStart) / mSize * width);
				float y = (float) (height - (d.valueY - minY) / rangeY * (height - top));
				if (!first) canvas.drawLine(lastX, lastY, x, y, mPaint);
				lastX = x;
				lastY = y;
				first = false;
			}
		}
	}
}
