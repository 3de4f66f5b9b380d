package com.taldaro.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldaro.config.R;

/**
 * Dimmed loading dialog with a frame animation and a message.
 */
public class LoadingTipDialog extends Dialog {

	private boolean attached = false;
	private TextView messageText;
	private ImageView image;
	
	public LoadingTipDialog(final Context context, int id) {
		super(context, R.style.LoadingDialogTheme);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading_tip);
		setDimBackground();
		
		image = (ImageView) findViewById(R.id.loading_image);
		messageText = (TextView) findViewById(R.id.loading_message);
		// id is a string resource id.
		messageText.setText(id);
		
		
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
		params.dimAmount=0.5f;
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
	public void onWindowFocusChanged(boolean hasFocus) {
		// The animation is started on focus changes. The cast assumes the layout gives the image
		// an AnimationDrawable background.
		AnimationDrawable frameAnimation = (AnimationDrawable) image.getBackground();
		frameAnimation.start();
	}
}
