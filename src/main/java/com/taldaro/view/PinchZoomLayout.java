/*
 * Zooms a layout by scaling the view itself around a pivot point, with pinch, drag and double-tap
 * gestures. Events reach it in two ways: onInterceptTouchEvent watches gestures on their way to
 * children, and onTouch handles events on the layout once it owns the gesture. onTouch is
 * registered only while zoom is enabled and also feeds a GestureDetector for double taps. A second
 * finger starts a pinch when the two fingers are more than ZOOM_THRESHOLD apart. One finger while
 * zoomed starts a drag, which moves the pivot and can scroll an enclosing LockableScrollView.
 * touchMode, the pivot and the scale fields are shared by both paths.
 */
package com.taldaro.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.view.MotionEventCompat;

import com.taldaro.util.MathUtils;

@SuppressLint("ClickableViewAccessibility")
public class PinchZoomLayout extends ZoomLayoutBase implements View.OnTouchListener {

	private boolean zoomEnabled = true;
	private boolean interrupted = false;

	/**
	 * Holds one of the ZoomLayoutBase STATE_ constants. The start hooks set it, and pointer-up and
	 * up reset it to STATE_NONE.
	 */
	private int touchMode = 0;

	/**
	 * Finger spacing at the start of the pinch. Each move's scale is measured against it.
	 */
	private float oldDistance = 1f;

	/**
	 * Snapshot of matrix taken at drag or pinch start. onPinch rebuilds from it, so scale factors
	 * never compound across moves.
	 */
	private Matrix savedMatrix = new Matrix();
	private PointF startPoint = new PointF();
	private PointF midPoint = new PointF();

	private Matrix matrix = new Matrix();
	/**
	 * Last scale produced by updateScale. The next pinch update averages against it.
	 */
	private float lastScale = super.minScale;
	private float currentScale = super.minScale;

	/*  Zoom pivot in view coordinates; (-1, -1) while it is not set.
	 */
	private PointF pivot = new PointF();

	private GestureDetector gestureDetector;

	public PinchZoomLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		this.zoomEnabled = readZoomEnabled(context, attrs);

		pivot.set(-1, -1);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDoubleTap(final MotionEvent e) {
				return handleDoubleTap(e);
			}
		});
		setOnTouchListener(zoomEnabled ? this : null);
	}

	/**
	 * Derives the next scale and writes it into matrix on both axes. MODE_ZOOM_IN toggles: when
	 * already zoomed it returns minScale, otherwise maxScale. MODE_PINCH_UPDATE averages lastScale
	 * with the matrix x-scale; for example, 1.0 and 2.0 give 1.5. Any other mode yields minScale.
	 * The result is passed through clampFloat with minScale and maxScale as bounds, then stored in
	 * lastScale.
	 */
	private float updateScale(final int mode) {
		float scale = super.minScale;
		final float[] currentMatrix = new float[9];

		matrix.getValues(currentMatrix);

		if (mode == MODE_ZOOM_IN) {
			scale = (currentScale > super.minScale) ? super.minScale : super.maxScale;
		} else if (mode == MODE_PINCH_UPDATE) {
			scale = (lastScale + currentMatrix[Matrix.MSCALE_X])/2;
		}

		scale = MathUtils.clampFloat(super.minScale, scale, super.maxScale);
		currentMatrix[ Matrix.MSCALE_X ] = scale;
		currentMatrix[ Matrix.MSCALE_Y ] = scale;

		matrix.setValues(currentMatrix);

		lastScale = scale;

		return scale;
	}

	public float getCurrentScale() {
		return currentScale;
	}

	@Override
	protected void onDrag(final MotionEvent event) {
		final ScrollView scroller = getScroller();

		// The offset is measured from startPoint, which is moved to the latest touch position
		// after each move. The pivot moves against the finger so the content follows it.
		pivot.x -= event.getX() - startPoint.x;
		// Example: with startPoint.y at 400 and the finger at 430, pivot.y drops by 30.
		pivot.y -= event.getY() - startPoint.y;
		startPoint.set(event.getX(), event.getY());

		if (pivot.x < 0) {
			pivot.x = 0;
		}

		if (pivot.x > this.getWidth()) {
			pivot.x = this.getWidth();
		}

		// Any overshoot above the top is passed to the scroll view. For example, a pivot.y of -12
		// scrolls up by 12 pixels, but only if the scroll view is not already at its top.
		if (pivot.y < 0) {
			if (scroller != null && scroller.getScrollY() > 0) {
				scroller.scrollBy(0, (int) pivot.y);
			}
			pivot.y = 0;
		}

		if (pivot.y > this.getHeight()) {
			// Scrolls down by the overshoot past the bottom, only while scrollY is still below
			// this layout's height minus the scroll view's height.
			if (scroller != null && this.getHeight()-scroller.getHeight() > scroller.getScrollY()) {
				scroller.scrollBy(0, (int) pivot.y - this.getHeight());
			}
			pivot.y = this.getHeight();
		}

		setPivotX(pivot.x);
		setPivotY(pivot.y);
	}

	@Override
	protected void onPinch(final MotionEvent event) {
		final float newDistance = calculateSpacing(event);
		if ( newDistance > ZOOM_THRESHOLD ) {
			// Example: fingers 200 apart at the start and 300 now give a scaler of 1.5 applied to
			// the saved matrix around the pinch midpoint.
			final float scaler = newDistance / oldDistance;

			matrix.set(savedMatrix);
			matrix.postScale(scaler, scaler, midPoint.x, midPoint.y);

			currentScale = updateScale(MODE_PINCH_UPDATE);

			// Applied at once without animation. The base class may end the zoom here if the scale
			// is back at minimum.
			animateScale(currentScale, false);
		}
	}

	@Override
	protected void onDragStart(final MotionEvent event) {
		savedMatrix.set(matrix);
		startPoint.set(event.getX(), event.getY());

		touchMode = ZoomLayoutBase.STATE_DRAG;
	}

	@Override
	protected void onPinchStart(final MotionEvent event) {
		savedMatrix.set(matrix);
		midPoint.set(midpoint(event));

		// The pivot is taken from the midpoint only while it is unset. A later pinch keeps the
		// earlier pivot until onZoomEnd or resetZoom clears it.
		if (pivot.x < 0) {
			pivot.set(midPoint);
			setPivotX(pivot.x);
			setPivotY(pivot.y);
		}

		onZoomStart();
	}

	@Override
	protected void onZoomStart() {
		super.onZoomStart();
		touchMode = ZoomLayoutBase.STATE_ZOOM;
	}

	@Override
	protected void onZoomEnd() {
		super.onZoomEnd();

		pivot.set(-1, -1);
		touchMode = ZoomLayoutBase.STATE_NONE;
	}

	/**
	 * Returns both scale fields to minScale and applies that at once. The pivot is cleared, but
	 * the matrix is left as it was.
	 */
	public void resetZoom() {
		pivot.set(-1, -1);

		lastScale = currentScale = super.minScale;
		animateScale(currentScale , false);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		if(!zoomEnabled || interrupted) {
			return false;
		}

		// Masking with 0xff strips the pointer index, leaving the bare action, as getActionMasked
		// does.
		switch (0x000000ff & event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				// Single-Touch
				if (currentScale != super.minScale) {
					onDragStart(event);
				}
				break;

			case MotionEvent.ACTION_MOVE:

				if (touchMode == ZoomLayoutBase.STATE_DRAG) {
					onDrag(event);
					return false;
				} else if (touchMode == ZoomLayoutBase.STATE_ZOOM) {
					onPinch(event);
					return false;
				}

				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// Multi-Touch - GestureStart
				oldDistance = calculateSpacing(event);
				if ( oldDistance > ZOOM_THRESHOLD ) {
					onPinchStart(event);
				}
				// Returning true takes the gesture from the children. Later events then go to this
				// view's own touch handling.
				return true;

			case MotionEvent.ACTION_POINTER_UP:
				// The zoom only ends when the scale is back at minimum. Otherwise the enclosing
				// views stay locked in zoom mode.
				if (touchMode == ZoomLayoutBase.STATE_ZOOM && currentScale == super.minScale) {
					onZoomEnd();
				}
				touchMode = ZoomLayoutBase.STATE_NONE;
				return true;
			case MotionEvent.ACTION_UP:
				touchMode = ZoomLayoutBase.STATE_NONE;
				break;

			default:
				break;
		}

		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event goes to the detector first, so double taps are seen whatever the touch mode.
		gestureDetector.onTouchEvent(event);
		switch (MotionEventCompat.getActionMasked(event)) {
			case MotionEvent.ACTION_DOWN:
				// Single-Touch
				if (currentScale != super.minScale) {
					onDragStart(event);
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// Multi-Touch - GestureStart
				oldDistance = calculateSpacing(event);
				if ( oldDistance > ZOOM_THRESHOLD ) {
					onPinchStart(event);
				}
				return true;

			case MotionEvent.ACTION_MOVE:
				if (touchMode == ZoomLayoutBase.STATE_DRAG) {
					onDrag(event);
					return true;
				} else if (touchMode == ZoomLayoutBase.STATE_ZOOM) {
					onPinch(event);
					return true;
				} else {
					return true;
				}

			case MotionEvent.ACTION_UP:
				touchMode = ZoomLayoutBase.STATE_NONE;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				if (touchMode == ZoomLayoutBase.STATE_ZOOM && currentScale == super.minScale) {
					onZoomEnd();
				}
				touchMode = ZoomLayoutBase.STATE_NONE;
				break;
		}

		// Every event reaching this listener is consumed.
		return true;
	}

	public void setZoomEnabled(boolean enabled) {
		this.zoomEnabled = enabled;
		// Removing the listener stops onTouch. onInterceptTouchEvent checks zoomEnabled
		// separately.
		setOnTouchListener(enabled ? this : null);
	}

	/**
	 * Toggles between min and max scale around the tap point, animated. The pivot is moved only
	 * when zooming in to maxScale; zooming out keeps the pivot already on the view.
	 */
	public boolean handleDoubleTap(MotionEvent e) {
		pivot.set(e.getX(), e.getY());
		currentScale = updateScale(MODE_ZOOM_IN);
		if(currentScale == ZoomLayoutBase.maxScale){
			setPivotX(pivot.x);
			setPivotY(pivot.y);
		}
		animateScale(currentScale, true);
		return true;
	}

	/**
	 * While true, onInterceptTouchEvent passes everything through. onTouch still runs if it is
	 * registered.
	 */
	public void setInterrupt(boolean interrupt) {
		this.interrupted = interrupt;
	}
}
