/*
 * Slides two views together to show or hide a panel, along y in portrait and along x in landscape.
 * Screen size is read once in the constructor, optionally enlarged by the navigation bar height,
 * and the orientation is derived from those numbers rather than from the configuration. slideOut
 * moves the primary view past its hidden offset and back, while the secondary view jumps off
 * screen and settles at its closed position; slideIn reverses both. Child views are hidden when
 * slideOut finishes and shown when slideIn starts.
 */
package com.taldaro.viewer.view.menu;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.taldaro.device.ScreenUtils;
import com.taldaro.viewer.res.R;

public class PanelSlideAnimator {

	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Used by slideOut.
	 */
	private final int showDuration = 400;
	/**
	 * Used by slideIn.
	 */
	private final int hideDuration = 240;
	private View panel;
	private View secondaryPanel;
	private final float edgeOffset;
	private final float panelSize;
	/**
	 * The sizes and orientation are fixed here, so a later rotation is not reflected unless a new
	 * instance is created.
	 */
	public PanelSlideAnimator(Context context, View panel, View peek) {
		// Grab screen dimensions
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		edgeOffset = context.getResources().getDimension(R.dimen.panel_edge_offset);
		panelSize = context.getResources().getDimension(R.dimen.panel_size);
		this.panel = panel;
		this.secondaryPanel = peek;
		screenWidth = display.getWidth();
		screenHeight =display.getHeight();
		// Only on KitKat and later, and only when R.bool.include_navigation_bar is set: the bar
		// height goes to the height when ScreenUtils reports a navigation bar, otherwise to the
		// width.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Add the navigation bar size to the matching screen dimension
			if(context.getResources().getBoolean(R.bool.include_navigation_bar)) {
                if (ScreenUtils.hasNavigationBar(context)) {
					screenHeight += ScreenUtils.getNavigationBarHeight(context);
                } else {
					screenWidth += ScreenUtils.getNavigationBarHeight(context);
                }
			}

		}
		// A square screen counts as portrait.
		orientation = screenHeight < screenWidth ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public boolean isPortrait() {
		return orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	private float getStartOffset() {
		return -edgeOffset;
	}

	private float getExitOffset() {
		// In portrait the exit overshoots to twice the edge offset before settling at
		// getStartOffset; in landscape both stops are the same.
		return isPortrait() ? -edgeOffset * 2: -edgeOffset;
	}

	private float getClosedPosition() {
		// Example: portrait, screenHeight 1920, panelSize 200, so closed is 1720; with edgeOffset
		// 40, open is 1680.
		return isPortrait() ? screenHeight - panelSize : screenWidth - panelSize;
	}

	private float getOpenPosition() {
		// Both branches give the same result, so the open position always sits edgeOffset before
		// the closed one.
		return isPortrait() ? getClosedPosition() - edgeOffset : getClosedPosition() - edgeOffset;
	}

	private float getScreenSize() {
		return isPortrait() ? screenHeight : screenWidth;
	}

	private float getOrigin() {
		return 0;
	}

	public void slideOut() {
		String property = isPortrait() ? "y" : "x";
		// Keyframes in portrait with edgeOffset 40: y goes 0, then -80, then -40.
		ObjectAnimator primarySlide = ObjectAnimator.ofFloat(panel, property, getOrigin(), getExitOffset(), getStartOffset());
		// The secondary view passes through the full screen size, off the edge, before stopping at
		// the closed position.
		ObjectAnimator secondarySlide = ObjectAnimator.ofFloat(secondaryPanel, property, getOpenPosition(), getScreenSize(), getClosedPosition());
		AnimatorSet set = new AnimatorSet();
		set.playTogether(primarySlide, secondarySlide);
		set.addListener(new Animator.AnimatorListener() {

			public void onAnimationStart(Animator animation) { }

			public void onAnimationRepeat(Animator animation) { }

			// Runs after the slide, so the button and info panel stay visible while they move.
			public void onAnimationEnd(Animator animation) {
				// Make button invisible
				if(panel != null && panel.findViewById(R.id.page_menu_button) != null)
					panel.findViewById(R.id.page_menu_button).setVisibility(View.INVISIBLE);
				// Hide the info panel
				if(secondaryPanel != null && secondaryPanel.findViewById(R.id.info_panel) != null)
					secondaryPanel.findViewById(R.id.info_panel).setVisibility(View.INVISIBLE);
			}

			public void onAnimationCancel(Animator animation) { }
		});
		set.setDuration(showDuration).start();
	}

	public void slideIn() {
		String property = isPortrait() ? "y" : "x";
		ObjectAnimator primarySlide = ObjectAnimator.ofFloat(panel, property,  getStartOffset(), getOrigin());
		ObjectAnimator secondarySlide = ObjectAnimator.ofFloat(secondaryPanel, property, getClosedPosition(), getOpenPosition());
		AnimatorSet set = new AnimatorSet();
		set.playTogether(primarySlide, secondarySlide);
		set.addListener(new Animator.AnimatorListener() {

			// Runs before the slide, so both views are visible during the whole motion.
			public void onAnimationStart(Animator animation) {
				// Make button visible
				if(panel != null && panel.findViewById(R.id.page_menu_button) != null)
					panel.findViewById(R.id.page_menu_button).setVisibility(View.VISIBLE);
				// Show the info panel
				if(secondaryPanel != null && secondaryPanel.findViewById(R.id.info_panel) != null)
					secondaryPanel.findViewById(R.id.info_panel).setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animator animation) { }
			public void onAnimationEnd(Animator animation) { }
			public void onAnimationCancel(Animator animation) { }
		});
		set.setDuration(hideDuration).start();
	}

}
