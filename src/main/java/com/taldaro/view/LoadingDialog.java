/*
 * A frameless busy indicator: a dialog that shows a looping frame animation over a background
 * dimmed to half. Both constructors build an ImageView with the loading animation as its
 * background and make it the content. The one-argument form fixes the image at 100 by 100 and
 * centres it. The two-argument form keeps default layout params and records whether to go
 * fullscreen. When that flag and the fullscreen_enabled resource are both true, onCreate turns on
 * immersive mode and show() adds the window while it is not focusable. The animation is started
 * from onWindowFocusChanged.
 */
package com.taldaro.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taldaro.config.R;
import com.taldaro.device.ScreenUtils;

public class LoadingDialog extends Dialog {
	
	private boolean attached = false;
	/**
	 * Read by onCreate and show(), which run after the constructor has set it.
	 */
	private boolean fullscreen = false;
	
	private ImageView image;
	
	public LoadingDialog(final Context context) {
		super(context, R.style.LoadingDialogTheme);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The size goes straight into LayoutParams, so it is 100 pixels, not density-scaled units.
		int size = 100;
		image = new ImageView(context);
		image.setBackgroundResource(R.drawable.loading_animation);
		image.setMinimumWidth(0);
		image.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
		setContentView(image);
		setDimBackground();
	}
	
	public LoadingDialog(final Context context, boolean fullscreen) {
		super(context, R.style.LoadingDialogTheme);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		image = new ImageView(context);
		image.setBackgroundResource(R.drawable.loading_animation);
		image.setMinimumWidth(0);
		// Unlike the other constructor, no LayoutParams are set here, so the view's size comes
		// from the drawable and the content frame.
		this.fullscreen = fullscreen;
		setContentView(image);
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Immersive mode needs both the flag passed by the caller and the resource switch to be
		// true.
		if(fullscreen && getContext().getResources().getBoolean(R.bool.fullscreen_enabled)) {
            ScreenUtils.enableImmersiveMode(this);
		}
	}
	
	@Override
	public void show() {
		if(fullscreen && getContext().getResources().getBoolean(R.bool.fullscreen_enabled)) {
			// The window gets FLAG_NOT_FOCUSABLE before super.show() adds it, and the flag is
			// cleared right after, so the dialog still takes input once it is shown.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			getWindow().getDecorView().setSystemUiVisibility(8);
		}
		super.show();
		if(fullscreen && getContext().getResources().getBoolean(R.bool.fullscreen_enabled)) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The cast requires the loading_animation drawable to be an AnimationDrawable. hasFocus is
		// ignored, so start() is called on gaining focus and on losing it.
		AnimationDrawable frameAnimation = (AnimationDrawable) image.getBackground();
		frameAnimation.start();
	}
}
