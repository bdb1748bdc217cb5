/*
 * Turns single-finger touches into an ordered list of grid cells and draws that list. Touch events
 * go to addCellAt, which records the finger position and appends any dot that is hit, using
 * cellAt. onDraw paints lines, a trailing line to the finger and the nine dots from the same
 * state. Owners reset that state with clearPattern and mark a refusal with setWrong.
 */
package com.meltevel.gallerylocklite.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots on which a pattern is drawn with one finger. The cells are numbered 0-8
 * row by row; when the finger lifts the listener gets the cells in the order they were joined.
 */
public class LockPatternView extends View {

	public interface OnPatternListener {
		void onPatternDetected(List<Integer> pattern);
	}

	/**
	 * Cells in joining order; a cell appears at most once.
	 */
	private final ArrayList<Integer> pattern = new ArrayList<Integer>();
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPatternListener listener;
	private boolean wrong;
	/**
	 * A negative fingerX means no trailing line is drawn; lifting the finger sets it so.
	 */
	private float fingerX = -1;
	private float fingerY = -1;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	public void clearPattern() {
		pattern.clear();
		wrong = false;
		invalidate();
	}

	/** Shows the drawn pattern in the colour of a refused one. */
	public void setWrong() {
		wrong = true;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The view is always square. When the height is unconstrained, as in a scroll container,
		// the width alone sets the side.
		int side = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : Math.min(width, height);
		setMeasuredDimension(side, side);
	}

	private float cellSize() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int cell) {
		return (cell % 3 + 0.5f) * cellSize();
	}

	private float centerY(int cell) {
		return (cell / 3 + 0.5f) * cellSize();
	}

	/** The cell whose dot is under the point, or -1. */
	private int cellAt(float x, float y) {
		float size = cellSize();
		// Points outside the 3x3 square, or a view not yet laid out (size 0), hit no cell.
		if (size <= 0 || x < 0 || y < 0 || x >= size * 3 || y >= size * 3) {
			return -1;
		}
		int cell = (int) (y / size) * 3 + (int) (x / size);
		float dx = x - centerX(cell);
		float dy = y - centerY(cell);
		// Only points within 0.35 of a cell's size from its centre count, so the gaps between dots
		// pick nothing. For a 300 px view (cell size 100), the point (160, 140) is in cell 1*3+1 =
		// 4, whose centre is (150, 150). The squared distance is 200, which is at most 1225, so
		// the result is 4. The point (195, 195) is also in cell 4, but 4050 > 1225, so the result
		// is -1.
		return dx * dx + dy * dy <= (size * 0.35f) * (size * 0.35f) ? cell : -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A new touch always starts a fresh pattern and clears the wrong colour.
				clearPattern();
				addCellAt(event.getX(), event.getY());
				return true;
			case MotionEvent.ACTION_MOVE:
				addCellAt(event.getX(), event.getY());
				return true;
			case MotionEvent.ACTION_UP:
				addCellAt(event.getX(), event.getY());
				fingerX = -1;
				invalidate();
				if (!pattern.isEmpty() && listener != null) {
					// A copy is sent so the listener may keep it while the view clears its own
					// list. A touch that hit no dot reports nothing.
					listener.onPatternDetected(new ArrayList<Integer>(pattern));
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				clearPattern();
				return true;
		}
		return super.onTouchEvent(event);
	}

	private void addCellAt(float x, float y) {
		fingerX = x;
		fingerY = y;
		int cell = cellAt(x, y);
		// Used cells are skipped. A cell lying between two joined dots is added only if the finger
		// crosses its hit circle.
		if (cell >= 0 && !pattern.contains(cell)) {
			pattern.add(cell);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = cellSize() * 0.12f;
		// The lines and the used dots share one colour, switched by the wrong flag.
		int lineColour = wrong ? 0xFFE53935 : 0xFF1E88E5;
		linePaint.setColor(lineColour);
		for (int i = 1; i < pattern.size(); i++) {
			canvas.drawLine(centerX(pattern.get(i - 1)), centerY(pattern.get(i - 1)),
					centerX(pattern.get(i)), centerY(pattern.get(i)), linePaint);
		}
		if (!pattern.isEmpty() && fingerX >= 0) {
			int last = pattern.get(pattern.size() - 1);
			canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, linePaint);
		}
		for (int cell = 0; cell < 9; cell++) {
			dotPaint.setColor(pattern.contains(cell) ? lineColour : 0xFF9E9E9E);
			canvas.drawCircle(centerX(cell), centerY(cell), radius, dotPaint);
		}
	}
}
