/*
 * An image view that the user can drag with one finger, pinch-zoom with two fingers and double-tap
 * to toggle zoom, all by editing one Matrix shown with ScaleType.MATRIX. Each drag or pinch
 * rebuilds imageMatrix from savedMatrix, the snapshot taken when the gesture began. adjustMatrix
 * then clamps the offsets, limits the scale, recomputes fitScale and centres a small image, and
 * copies its result into baseMatrix. A new image, or the first layout, runs resetMatrix to fit the
 * image. During a pinch the view blocks swiping on the attached ImageViewPager and reports zoom-in
 * and zoom-out to the OnZoomListener, while single taps go to the OnGalleryClickListener.
 */
package com.meltevel.gallerylocklite.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import listener.OnGalleryClickListener;
import listener.OnNextPrevImageListener;
import listener.OnZoomListener;

public class GestureImageView extends ImageView implements View.OnTouchListener {

	/**
	 * The matrix currently shown. A new instance replaces it when an animation starts and on each
	 * double tap.
	 */
	private Matrix imageMatrix;
	/**
	 * Snapshot of imageMatrix at the start of a drag or pinch. Each move rebuilds from it, so
	 * movements don't pile up.
	 */
	private Matrix savedMatrix;
	/**
	 * The last matrix produced by adjustMatrix. Its values are restored when the scale goes past
	 * 10x.
	 */
	private Matrix baseMatrix;

	private boolean isZooming = false;

	/**
	 * 0 means no gesture, 1 a one-finger drag and 2 a two-finger pinch.
	 */
	private int touchMode = 0;

	private PointF startPoint;
	private PointF midPoint;

	/**
	 * Finger spacing when the pinch began. The pinch scale is the current spacing divided by this
	 * value.
	 */
	private float startDistance;
	private float scaleRatio;

	/**
	 * False until a layout has fitted the image. Every setImage method except
	 * setImageDrawableKeepingZoom sets it back to false.
	 */
	private boolean initialized;

	private OnZoomListener zoomListener;

	private OnGalleryClickListener galleryClickListener;

	private int imageWidth = 0;
	private int imageHeight = 0;

	/**
	 * Scale recorded when adjustMatrix replaced a scale of 1.0 with fitScale. When the current x
	 * scale equals savedScaleX, the image counts as back at fit size.
	 */
	private float savedScaleX;
	private float savedScaleY;

	private boolean isAtFitScale;

	private ImageViewPager viewPager;

	/**
	 * Time of the previous tap in milliseconds. It is 0 before the first tap.
	 */
	private long lastTapTime;

	private float downX;
	private float downY;
	private float upX;
	private float upY;

	private String text;
	private String zoomInLabel;
	private String zoomOutLabel;

	/**
	 * Intrinsic width of the drawable seen by the last adjustMatrix call.
	 * setImageDrawableKeepingZoom divides the new width by it.
	 */
	private int baseWidth;
	private int reserved;
	private float imageScale;
	/**
	 * Scale that fits the image to the view's shorter side. adjustMatrix sets it.
	 */
	float fitScale;

	public GestureImageView(Context context) {
		this(context, null);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GestureImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.imageMatrix = new Matrix();
		this.savedMatrix = new Matrix();
		this.baseMatrix = new Matrix();
		this.startPoint = new PointF();
		this.midPoint = new PointF();
		this.startDistance = 1f;

		this.initialized = false;
		this.lastTapTime = 0;

		this.text = "";
		this.zoomInLabel = "IN";
		this.zoomOutLabel = "OUT";

		this.imageScale = 1;
		this.baseWidth = 0;
		this.reserved = 0;
		setOnTouchListener(this);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	/**
	 * Rewrites matrix in place for the view's drawable and stores the outcome in baseMatrix. In
	 * the values array, indexes 0 and 4 hold the x and y scale and indexes 2 and 5 hold the x and
	 * y offset.
	 */
	private void adjustMatrix(Matrix matrix, ImageView imageView) {
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		Drawable drawable = imageView.getDrawable();
		if (drawable == null) {
			return;
		}
		int drawableIntrinsicWidth = drawable.getIntrinsicWidth();
		int drawableIntrinsicHeight = drawable.getIntrinsicHeight();
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		float[] baseMatrixValues = new float[9];
		this.baseMatrix.getValues(baseMatrixValues);
		int drawableScaledWidth = (int) (drawableIntrinsicWidth * matrixValues[0]);
		int drawableScaledHeight = (int) (drawableIntrinsicHeight * matrixValues[4]);
		// Keeps the right and bottom edges from moving inside the view. For example, with a 1080
		// px wide view and a 2160 px wide scaled image, the x offset cannot drop below -1080.
		if (matrixValues[2] < (width - drawableScaledWidth)) {
			matrixValues[2] = (width - drawableScaledWidth);
		}
		if (matrixValues[5] < (height - drawableScaledHeight)) {
			matrixValues[5] = (height - drawableScaledHeight);
		}
		// Keeps the left and top edges from leaving a gap, so positive offsets go back to 0.
		if (matrixValues[2] > 0) {
			matrixValues[2] = 0;
		}
		if (matrixValues[5] > 0) {
			matrixValues[5] = 0;
		}

		// Limit scales
		if (matrixValues[0] > 10 || matrixValues[4] > 10) {
			// Past 10x, both scales and both offsets go back to the last adjusted matrix instead
			// of being capped at 10.
			matrixValues[0] = baseMatrixValues[0];
			matrixValues[4] = baseMatrixValues[4];
			matrixValues[2] = baseMatrixValues[2];
			matrixValues[5] = baseMatrixValues[5];
		}

		// An image that fits the view at its natural size is never shown below 1x.
		if (((drawableIntrinsicWidth <= width)) && (drawableIntrinsicHeight <= height)) {
			if (matrixValues[0] < 1.0f) {
				matrixValues[0] = 1.0f;
			}
			if (matrixValues[4] < 1.0f) {
				matrixValues[4] = 1.0f;
			}

		} else if ((((drawableScaledWidth < width)) && ((drawableScaledHeight < height)))) {
			// A larger image shrunk below the view on both axes is snapped to fit. Portrait images
			// scale by height and all others by width, and then the other axis is checked for
			// overflow.
			boolean scaleByHeight = false;
			if (drawableIntrinsicWidth < drawableIntrinsicHeight) {
				scaleByHeight = true;
			}
			if (scaleByHeight == false) {
				matrixValues[0] = matrixValues[4] = width / (float) drawableIntrinsicWidth;
			}
			if (scaleByHeight == true) {
				matrixValues[0] = matrixValues[4] = height / (float) drawableIntrinsicHeight;
			}

			drawableScaledWidth = (int) (drawableIntrinsicWidth * matrixValues[0]);
			drawableScaledHeight = (int) (drawableIntrinsicHeight * matrixValues[4]);

			if (drawableScaledWidth > width) {
				matrixValues[0] = matrixValues[4] = width / (float) drawableIntrinsicWidth;
			}

			if (drawableScaledHeight > height) {
				matrixValues[0] = matrixValues[4] = height / (float) drawableIntrinsicHeight;
			}

		} else if (drawableScaledWidth == width) {
			if (matrixValues[0] < 1.0f) {
				matrixValues[0] = 1.0f;
			}
			if (matrixValues[4] < 1.0f) {
				matrixValues[4] = 1.0f;
			}
		}

		// Example: a 1080x1920 view is taller than wide, so a 2160 px wide image gets fitScale
		// 1080/2160 = 0.5.
		if (width > height) {
			this.fitScale = height / (float) drawableIntrinsicHeight;
		} else {
			this.fitScale = width / (float) drawableIntrinsicWidth;
		}

		// An exact scale of 1.0 is replaced with fitScale. This is why doubleTapZoom can set 1.0
		// to return to fit size.
		if (matrixValues[0] == 1.0f) {
			matrixValues[0] = this.fitScale;
			this.savedScaleX = fitScale;
		}

		if (matrixValues[4] == 1.0f) {
			matrixValues[4] = this.fitScale;
			this.savedScaleY = fitScale;
		}

		int scaledWidth = (int) (drawableIntrinsicWidth * matrixValues[0]);
		int scaledHeight = (int) (drawableIntrinsicHeight * matrixValues[4]);

		// Getting back to the saved fit scale ends a zoom and fires onZoomOut only once, because
		// isZooming is cleared here.
		if (savedScaleX == matrixValues[0]) {
			if (this.isZooming == true) {
				this.isZooming = false;
				if (this.zoomListener != null) {
					this.zoomListener.onZoomOut();
				}
			}
			this.isAtFitScale = true;
		} else {
			this.isAtFitScale = false;
		}

		// Centres the image on any axis where it is smaller than the view, overriding the clamped
		// offset.
		if (scaledWidth < width) {
			matrixValues[2] = width / 2f - scaledWidth / 2f;
		}
		if (scaledHeight < height) {
			matrixValues[5] = height / 2f - scaledHeight / 2f;
		}

		this.baseWidth = drawableIntrinsicWidth;

		matrix.setValues(matrixValues);
		this.baseMatrix.set(matrix);
	}

	/**
	 * Get the midpoint of the two pointers.
	 */
	private void midPoint(PointF point, MotionEvent pointerEvent) {
		float x = (pointerEvent.getX(0) + pointerEvent.getX(1)) / 2;
		float y = (pointerEvent.getY(0) + pointerEvent.getY(1)) / 2;
		point.set(x, y);
	}

	/**
	 * Get the distance of the two pointers, or 0 if it cannot be read.
	 */
	private float spacing(MotionEvent pointerEvent) {
		// Reading pointer 1 can throw when only one pointer is down. That case returns 0, which is
		// below both pinch thresholds.
		try {
			double distanceX = (pointerEvent.getX(0) - pointerEvent.getX(1));
			double distanceY = (pointerEvent.getY(0) - pointerEvent.getY(1));
			return (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * adjustMatrix first sets fitScale and baseWidth for the new drawable, then fitImage
	 * overwrites the scale and offsets with a fitted, centred layout.
	 */
	protected void resetMatrix() {
		adjustMatrix(this.imageMatrix, this);
		setImageMatrix(this.imageMatrix);

		fitImage( );
	}

	/**
	 * Starts from zero offsets. An image that already fits at natural size keeps its current
	 * scale, and a larger one is scaled to fit. Example: a 4000x3000 image in a 1080x1920 view
	 * scales by 1080/4000 = 0.27 to 1080x810, and is then centred vertically at (1920-810)/2 =
	 * 555.
	 */
	public void fitImage() {

		float[] matrixValues = new float[9];
		this.imageMatrix.getValues(matrixValues);

		int width = getWidth();
		int height = getHeight();
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		int intrinsicWidth = drawable.getIntrinsicWidth();
		int intrinsicHeight = drawable.getIntrinsicHeight();
		float fIntrinsicWidth = intrinsicWidth;
		float fIntrinsicHeight = intrinsicHeight;
		this.imageWidth = intrinsicWidth;
		this.imageHeight = intrinsicHeight;
		matrixValues[2] = 0;
		matrixValues[5] = 0;

		if ((intrinsicWidth <= width && intrinsicHeight <= height) == false) {
			boolean scaleByHeight = false;
			if (intrinsicWidth < intrinsicHeight) {
				scaleByHeight = true;
			}
			if (scaleByHeight == false) {
				matrixValues[0] = matrixValues[4] = (width / fIntrinsicWidth);
			}

			if (scaleByHeight == true) {
				matrixValues[0] = matrixValues[4] = (height / fIntrinsicHeight);
			}
			int fitWidth = (int) (fIntrinsicWidth * matrixValues[0]);
			int fitheight = (int) (fIntrinsicHeight * matrixValues[4]);
			// The first choice of axis can still overflow the other axis, so each overflowing side
			// shrinks the scale to fit that side.
			if (fitWidth > width) {
				matrixValues[0] = matrixValues[4] = (width / fIntrinsicWidth);
			}

			if (fitheight > height) {
				matrixValues[0] = matrixValues[4] = (height / fIntrinsicHeight);
			}
		}

		int fitWidth = (int) (fIntrinsicWidth * matrixValues[0]);
		int fitheight = (int) (fIntrinsicHeight * matrixValues[4]);

		// center the image horizontally when it is narrower than the view
		if (fitWidth < width) {
			matrixValues[2] = width / 2f - fitWidth / 2f;
		}

		// center the image vertically when it is shorter than the view
		if (fitheight < height) {
			matrixValues[5] = height / 2f - fitheight / 2f;
		}

		this.imageMatrix.setValues(matrixValues);

		setImageMatrix(this.imageMatrix);
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
	}

	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
		// Discards the current zoom and pan. The identity matrix is clamped and shown on the next
		// touch.
		this.imageMatrix = new Matrix();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only the first layout after an image change fits the image, so later layouts keep the
		// user's zoom.
		if (this.initialized == false) {
			resetMatrix();
			this.initialized = true;
		}
	}

	/**
	 * Updates imageMatrix for the gesture, then clamps it with adjustMatrix and shows it after
	 * every event. Returning true consumes every event, so this view receives the whole gesture.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		ImageView imageView = (ImageView) v;
		int touch_action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (touch_action) {
			case MotionEvent.ACTION_DOWN: {
				// single finger down
				downX = event.getX();
				downY = event.getY();
				// The drag adds the finger's offset from startPoint to this snapshot.
				this.savedMatrix.set(this.imageMatrix);
				this.startPoint.set(event.getX(), event.getY());
				this.touchMode = 1;

			}
				break;
			case MotionEvent.ACTION_MOVE: {
				if (this.touchMode == 1) {

					// Single finger dragging image
					this.imageMatrix.set(this.savedMatrix);
					this.imageMatrix.postTranslate(event.getX() - this.startPoint.x, event.getY()
							- this.startPoint.y);
				} else if (this.touchMode == 2) {

					// Two fingers zooming image

					if (this.viewPager != null) {
						this.viewPager.disableSwiping();

					}

					// onZoomIn fires on each pinch move until a scale has been applied and
					// isZooming becomes true.
					if (this.zoomListener != null && this.isZooming == false) {
						this.zoomListener.onZoomIn();
					}
					imageView.setScaleType(ImageView.ScaleType.MATRIX);
					float newDistance = spacing(event);
					// A spacing of 10 px or less, including 0 from a spacing read that fails,
					// leaves the matrix as it is. Example: fingers that started 200 px apart and
					// are now 300 px apart scale savedMatrix by 1.5 around midPoint.
					if (newDistance > 10f) {
						this.isZooming = true;
						this.imageMatrix.set(this.savedMatrix);
						this.scaleRatio = (newDistance / this.startDistance);
						this.imageMatrix.postScale(this.scaleRatio, this.scaleRatio, this.midPoint.x, this.midPoint.y);
					}
				}
			}
				break;
			case MotionEvent.ACTION_POINTER_UP: {
				// second finger release
				this.touchMode = 0;
			}
				break;
			case MotionEvent.ACTION_UP: {
				// single finger release
				upX = event.getX();
				upY = event.getY();

				// a tap: two taps within 300 ms count as a double tap
				if (Math.abs(upX - downX) < 10f && Math.abs(upY - downY) < 10f) {
					long currentTime = System.currentTimeMillis();
					if ((lastTapTime != 0) && ((currentTime - lastTapTime) < 300)) {
						doubleTapZoom(imageView, upX, upY);
					} else {
						galleryClickListener.onTap();
					}

					// The second tap of a double tap also records the time, so a third quick tap
					// toggles the zoom again.
					lastTapTime = System.currentTimeMillis();
				}

				// enable swiping on viewpager
				if (viewPager != null && !isZooming) {
					// Once a pinch has disabled swiping, it stays disabled until a release that
					// finds isZooming false. adjustMatrix clears isZooming only on return to fit
					// scale.
					viewPager.enableSwiping();
				}
			}
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_DOWN: {
				this.startDistance = spacing(event);
				// A pinch starts only when the fingers are more than 15 px apart. Otherwise the
				// current touch mode stays.
				if (this.startDistance > 15f) {
					this.savedMatrix.set(this.imageMatrix);
					midPoint(this.midPoint, event);
					this.touchMode = 2;
				}
			}
				break;

		}

		adjustMatrix(this.imageMatrix, imageView);
		imageView.setImageMatrix(this.imageMatrix);

		return true;
	}

	/**
	 * Toggles between a 1.8x zoom around the tapped point and the fitted scale.
	 */
	private void doubleTapZoom(ImageView imageView, float x, float y) {
		float[] matrixValues = new float[9];
		imageMatrix.getValues(matrixValues);

		// The floats are compared exactly, so only a scale equal to fitScale zooms in. Any other
		// scale, including one changed by a pinch, goes back to fit.
		if (matrixValues[0] == fitScale) {
			matrixValues[0] = this.fitScale * 1.8f;
			matrixValues[4] = this.fitScale * 1.8f;

			// Places the tapped point 200 px from the top-left before adjustMatrix clamps the
			// offsets. For example, a tap at (500, 800) gives offsets of (-300, -600).
			matrixValues[2] = (0 - x) + 200;
			matrixValues[5] = (0 - y) + 200;

			imageMatrix = new Matrix();
			imageMatrix.setValues(matrixValues);

			adjustMatrix(imageMatrix, this);

			imageView.setImageMatrix(imageMatrix);
			setScaleType(ScaleType.MATRIX);
		} else {
			// adjustMatrix replaces the marker value 1.0 with fitScale, so this returns to fit
			// size with the offsets clamped or centred.
			matrixValues[0] = 1.0f;
			matrixValues[4] = 1.0f;

			imageMatrix = new Matrix();
			imageMatrix.setValues(matrixValues);

			adjustMatrix(imageMatrix, this);

			imageView.setImageMatrix(imageMatrix);
			setScaleType(ImageView.ScaleType.FIT_CENTER);
			galleryClickListener.onShowControls();
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		// Marks the image for refitting and fits it at once, discarding the current zoom.
		this.initialized = false;
		resetMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		this.initialized = false;
		resetMatrix();
	}

	/**
	 * Swaps the drawable but keeps the zoom, dividing the scale by the ratio of the new width to
	 * the last base width. A 2000 px image replacing a 1000 px one halves the scale, and a 500 px
	 * one doubles it.
	 */
	public void setImageDrawableKeepingZoom(Drawable newDrawable) {
		super.setImageDrawable(newDrawable);

		// Marked as initialized so that the next layout does not refit the image and lose the kept
		// zoom.
		this.initialized = true;

		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		int intrinsicWidth = drawable.getIntrinsicWidth();
		drawable.getIntrinsicHeight();
		this.imageScale = (float) intrinsicWidth / baseWidth;
		float[] matrixValues = new float[9];
		this.imageMatrix.getValues(matrixValues);
		matrixValues[0] = matrixValues[0] / this.imageScale;
		matrixValues[4] = matrixValues[4] / this.imageScale;
		matrixValues[2] = matrixValues[2];
		matrixValues[5] = matrixValues[5];

		this.imageMatrix.setValues(matrixValues);
		this.imageMatrix.postScale(1.0f, 1.0f, midPoint.x / this.imageScale, midPoint.y
				/ this.imageScale);
		// adjustMatrix clamps the divided scale and records the new width as baseWidth for the
		// next swap.
		adjustMatrix(this.imageMatrix, this);
		setImageMatrix(this.imageMatrix);
	}

	@Override
	public void setImageResource(int resID) {
		super.setImageResource(resID);
		this.initialized = false;
		resetMatrix();
	}

	public void setOnGalleryClickListener(OnGalleryClickListener onClickListener) {
		this.galleryClickListener = onClickListener;
	}

	public void setOnNextPrevImageListener(OnNextPrevImageListener listener) {
	}

	public void setOnZoomListener(OnZoomListener onZoomListener) {
		this.zoomListener = onZoomListener;
	}

	/**
	 * The pager is blocked from swiping during a pinch and unblocked on a later finger release.
	 */
	public void setViewPager(ImageViewPager viewPager) {
		this.viewPager = viewPager;
	}
}
