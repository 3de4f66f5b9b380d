/*
 * A dialog showing a title, an animated image and a count of current against a fixed total, over a
 * background dimmed to half. The count text is formatted with the progress_count_format string
 * resource and the stored context. The constructor fills it with 0 and the total; each setProgress
 * call re-formats it with the new current value. The image animation starts on a window focus
 * change, but only when its background really is an AnimationDrawable.
 */
package com.taldaro.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldaro.config.R;

public class ProgressCountDialog extends Dialog {
	
	/**
	 * Kept so setProgress can format the count string after construction.
	 */
	private Context context;
	/**
	 * Fixed at construction. Every later count shows this same total.
	 */
	private int total;
	private boolean attached = false;
	private TextView titleText;
	private TextView countText;
	private ImageView image;

	public ProgressCountDialog(final Context context, final String title, int total) {
		super(context, R.style.LoadingDialogTheme);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_progress_count);
		
		titleText = (TextView) findViewById(R.id.progress_title);
		titleText.setText(title);
		countText = (TextView) findViewById(R.id.progress_count);
		// The count starts at zero before any setProgress call.
		countText.setText(context.getString(R.string.progress_count_format, 0, total));
		image = (ImageView) findViewById(R.id.progress_image);
		image.setBackgroundResource(R.drawable.loading_animation);
		
		this.context = context;
		this.total = total;
		
		setDimBackground();
	}
	
	/**
	 * Checks if the dialog has been attatched to a window yet.
	 */
	private boolean isAttached() {
		return attached;
	}
	
	/**
	 * Dims the background behind the dialog.
	 */
	private void setDimBackground() {
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.dimAmount = 0.5f;
		window.setAttributes(params);
	}
	
	/**
	 * current is formatted as given, with no check against total. A value above total, or a
	 * negative one, is shown unchanged.
	 */
	public void setProgress(int current) {
		countText.setText(context.getString(R.string.progress_count_format, current,  total));
	}
	
	@Override
	public void dismiss() {
		// Dismisses only while showing, attached to its window yet or not. An IllegalArgumentException
		// from the window manager is logged and swallowed.
		if (isShowing())
			try {
				super.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Drawable background = image.getBackground();
		// Any other background, or none, leaves the image static instead of failing a cast.
		if (background != null && background instanceof AnimationDrawable) {
			AnimationDrawable frameAnimation = (AnimationDrawable) background;
			frameAnimation.start();
		}
	}
}
