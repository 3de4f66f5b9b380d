package com.taldaro.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller implementation having the capability to scale the duration values.
 *
 */
public class DurationScaleScroller extends Scroller {

	/**
	 * The factor the duration is scaled by.
	 */
	private double scaleFactor = 2;

	/**
	 * Constructor for the scroller with the ability to scale the duration values.  See
	 * {@link Scroller#Scroller(Context, android.view.animation.Interpolator)}.
	 *
	 * @param context		the context within which the scroller will be created
	 * @param interpolator	the equation that defines the animation to use for a scroll
	 */
	public DurationScaleScroller(final Context context, final Interpolator interpolator) {
		super(context, interpolator);
	}

	/**
	 * Sets the value to use to scale the duration values passed in to the View methods that take a
	 * duration.
	 *
	 * @param factor	the value the duration is multiplied by before it is passed to the scroller
	 * 					to start the animation
	 */
	public void setScaleFactor(final double factor) {
		// Any value is accepted. 0 gives zero-length scrolls and a negative value gives negative
		// durations.
		scaleFactor = factor;
	}

	/**
	 * Starts a scroll of the View with an animation of a duration that is a multiple of the
	 * duration. See {@link Scroller#startScroll(int, int, int, int, int)}.
	 *
	 * @param startX		starting x coordinate of the view, relative to the left edge.
	 * @param startY		starting y coordinate of the view, relative to the top edge.
	 * @param dx			amount of distance to travel along the x-axis.
	 * @param dy			amount of distance to travel along the y-axis.
	 * @param duration		the duration of the View animation. This value is multiplied
	 * 						by the scale factor (set by {@link #setScaleFactor(double)},
	 * 						2 by default)
	 */
	@Override
	public void startScroll( int startX, int startY, int dx, int dy, int duration) {
		// The compound assignment multiplies as a double and truncates back to int, e.g. 250 * 1.5
		// = 375 but 333 * 1.5 = 499.5 becomes 499.
		duration *= scaleFactor;
		super.startScroll( startX, startY, dx, dy, duration );
	}
}
