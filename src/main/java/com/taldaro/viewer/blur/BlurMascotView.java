/*
 * Frame layout that shows a mascot image over a blur background, either centred or hanging past
 * the bottom-right corner. Minimum and maximum mascot sizes come from dimension resources in the
 * constructor. The child image is built on first attachment from the view's layout params, so
 * those params must be set before the view is attached.
 */
package com.taldaro.viewer.blur;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taldaro.util.MathUtils;
import com.taldaro.viewer.res.R;

public class BlurMascotView extends FrameLayout {

	private boolean centered;
	/**
	 * Static, so each construction rewrites these for every instance with the same resource
	 * values.
	 */
	private static int minMascotSize;
	private static int maxMascotSize;

	public BlurMascotView(Context context, boolean isBlurImage) {
		super(context);
		minMascotSize = (int) getResources().getDimension(R.dimen.mascot_min_size);
		maxMascotSize = (int) getResources().getDimension(R.dimen.mascot_max_size);
		centered = isBlurImage;
	}

	private ImageView getMascotView() {
		ImageView image = new ImageView(getContext());
		int width = getMascotWidth();
		LayoutParams params = new LayoutParams(width, width / 2);

		ViewGroup.LayoutParams l = getLayoutParams();
		params.gravity = centered ? Gravity.CENTER : Gravity.TOP | Gravity.LEFT;
		// Places the mascot so that it overhangs the bottom-right edge. For a 400x300 view with a
		// 150 px mascot, the top margin is 300-50=250 and the left margin is 400-60=340.
		if (!centered && (null != l && 0 < l.width)) {
			params.topMargin = getLayoutParams().height - width / 3;
			params.leftMargin = getLayoutParams().width - width * 2 / 5;
		}
		image.setImageResource(centered ? R.drawable.blur_mascot_center : R.drawable.blur_mascot_corner);
		image.setLayoutParams(params);
		return image;
	}

	private int getMascotWidth() {
		// Takes half the smaller layout dimension, clamped between the resource minimum and
		// maximum; 400x300 gives 150 if that lies within the bounds.
		int size = Math.min(getLayoutParams().width, getLayoutParams().height);
		return MathUtils.clampInt(minMascotSize, size / 2, maxMascotSize);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setBackgroundResource(centered ? R.drawable.blur_background_center : R.drawable.blur_background_corner);
		// Clipping on this view and its parent is turned off for the corner style, so the
		// overhanging part of the mascot stays visible.
		setClipChildren(centered);
		setClipToPadding(centered);
		ViewParent parent = getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).setClipChildren(centered);
			((ViewGroup) parent).setClipToPadding(centered);
		}
		// Attached again (a page scrolled back), the view keeps the mascot it already has.
		if (getChildCount() == 0) addView(getMascotView());
	}

}
