/*
 * Abstract base for zoomable FrameLayouts that supplies the parts shared by gesture subclasses.
 * These are the touch-state and scale-mode constants, scale limits from resources and layout
 * attributes, and two-pointer geometry (midpoint and spacing). It also applies a scale to the
 * view, either at once or animated over 240 ms. onZoomStart and onZoomEnd toggle setZoom on the
 * enclosing LockableScrollView and LockableViewPager and notify an OnZoomListener. Those ancestors
 * are found by a walk up the hierarchy posted from onFinishInflate. Subclasses implement the four
 * gesture hooks. The scale limits are static, so every instance shares them.
 */
package com.taldaro.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.taldaro.config.R;

public abstract class ZoomLayoutBase extends FrameLayout {
	
	// Touch states
	protected static final int STATE_NONE = 0;
	protected static final int STATE_DRAG = 1;
	protected static final int STATE_ZOOM = 2;
	
	// Modes for computing the next scale
	protected static final int MODE_ZOOM_IN = 700;
	protected static final int MODE_PINCH_UPDATE = 701;

	protected static final float ZOOM_THRESHOLD = 5f;
	/**
	 * Static and public: constructing any instance with attributes rewrites maxScale for all
	 * instances.
	 */
	public static float minScale = 1.0f;
	protected static float defaultMaxScale = 2.5f;
	public static float maxScale = defaultMaxScale;

	/**
	 * Set at construction and on each onZoomStart. animateScale uses it to skip onZoomEnd within
	 * 300 ms of a zoom start.
	 */
	protected long lastZoomTime = System.currentTimeMillis();
	
	public interface OnZoomListener {
		void onZoomEnded();
		void onZoomStarted();
	}

	private OnZoomListener zoomListener;
	private LockableScrollView scroller;
	private LockableViewPager viewPager;

	public ZoomLayoutBase(final Context context, AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			// The resource integer can only raise defaultMaxScale, and the raised value persists.
			// For example, a resource value of 4 makes 4.0 the fallback when the maxScale
			// attribute is absent.
			final float integerMaxScale = context.getResources().getInteger(R.integer.max_zoom_scale);
			if(integerMaxScale > defaultMaxScale) {
				defaultMaxScale = integerMaxScale;
			}
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ZoomLayout);
            maxScale = a.getFloat(R.styleable.ZoomLayout_maxScale, defaultMaxScale);
            a.recycle();
        }
	}

	/**
	 * Visits every ancestor. If two ancestors share a type, the later assignment wins, so the
	 * outermost one is kept.
	 */
	private void findParents() {
		ViewParent parent = getParent();
		while (parent != null) {
			if (parent instanceof LockableViewPager) {
				viewPager = (LockableViewPager) parent;
			}
			if (parent instanceof LockableScrollView) {
				scroller = (LockableScrollView) parent;
			}
			parent = parent.getParent();
		}
	}
	
	private void applyAnimatedScale(ValueAnimator animator) {
		final float scale = (Float) animator.getAnimatedValue();
		setScaleX(scale);
		setScaleY(scale);
	}

	protected PointF midpoint(final MotionEvent event) {
		final PointF mid = new PointF(0, 0);
		// Only pointers 0 and 1 are used. With fewer than two pointers the result is (0, 0).
		// Example: points (100, 200) and (300, 400) give (200, 300).
		if (event.getPointerCount() >= 2) {
			final float x = (event.getX(0) + event.getX(1)) / 2;
			final float y = (event.getY(0) + event.getY(1)) / 2;
			mid.set(x, y);
		}
		return mid;
	}

	public boolean readZoomEnabled(final Context context, final AttributeSet attrs) {
		boolean enabled = true;
		if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ZoomLayout);
            enabled = a.getBoolean(R.styleable.ZoomLayout_zoomEnabled, true);
            a.recycle();
		}
		return enabled;
	}
	
	@SuppressLint("FloatMath")
	protected float calculateSpacing(final MotionEvent event) {
		float spaceValue = 0f;
		if (event.getPointerCount() >= 2) {
			final float x = event.getX(0) - event.getX(1);
			final float y = event.getY(0) - event.getY(1);
			spaceValue = (float) Math.sqrt(x * x + y * y);
		}
		return spaceValue;
	}
	
	protected abstract void onPinchStart(MotionEvent event);
	protected abstract void onDragStart(MotionEvent event);
	protected abstract void onPinch(MotionEvent event);
	protected abstract void onDrag(MotionEvent event);

	public LockableScrollView getScroller() {
		return scroller;
	}

	protected void onZoomStart() {
		if (scroller != null) {
			scroller.setZoom(true);
		}
		if (viewPager != null) {
			viewPager.setZoom(true);
		}
		if (zoomListener != null) {
			zoomListener.onZoomStarted();
		}
		
		// Recorded so that an immediate return to minimum right after this is not treated as the
		// end of the zoom.
		lastZoomTime = System.currentTimeMillis();
	}

	protected void onZoomEnd() {
		if (scroller != null) {
			scroller.setZoom(false);
		}
		if (viewPager != null) {
			viewPager.setZoom(false);
		}
		if (zoomListener != null) {
			zoomListener.onZoomEnded();
		}
	}

	protected void animateScale(final Float scale, final boolean aniamte) {
		if (aniamte) {
	        // Animates from the current x-scale to the target. The zoom is started when the
	        // animation begins, unless the target is minScale. It is ended when the animation
	        // finishes, but only if the target is minScale.
	        final ValueAnimator animator = ValueAnimator.ofFloat(getScaleX(), scale);
	        animator.setDuration(240);
	        animator.addListener(new Animator.AnimatorListener() {
	        	
	        	@Override
	        	public void onAnimationStart(Animator animation) {
	        		if(scale != minScale) {
	        			onZoomStart();
	        		}
	        	}
	        	
	        	@Override
	        	public void onAnimationRepeat(Animator animation) {
	        	}
	        	
	        	@Override
	        	public void onAnimationEnd(Animator animation) {
	        		if(scale == minScale) {
	        			onZoomEnd();
	        		}
	        	}
	        	
	        	@Override
	        	public void onAnimationCancel(Animator animation) {
	        	}
			});
	        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					applyAnimatedScale(animation);
				}
			});
	        animator.start();
		} else {
			if(scale == minScale) {
				// Without animation, reaching minScale ends the zoom only when more than 300 ms
				// have passed since the last onZoomStart.
				if(System.currentTimeMillis() - lastZoomTime > 300) {
					onZoomEnd();
				}
			}
			
			setScaleX(scale);
			setScaleY(scale);
		}
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// Posted so the ancestor walk runs later on the UI thread, once the view is attached and
		// getParent reflects the full hierarchy.
		super.post(new Runnable() {
			@Override
			public void run() {
				findParents();
			}
		});
	}

	public void setOnZoomListener(OnZoomListener listener) {
		this.zoomListener = listener;
	}
}
