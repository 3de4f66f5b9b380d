/*
 * Displays a message in a titleless dialog, using the standard message layout or one the caller
 * supplies, and can dismiss itself after a delay.
 */
package com.belsalin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.TextView;

import com.belsalin.common.R;

/**
 * 提示對話盒
 */
public class MessageDialog extends Dialog {

  /**
   * Constructor
   */
  public MessageDialog(Context context, int resId) {
    super(context);
    showMessage(context.getString(resId));
  }

  /**
   * Constructor
   */
  public MessageDialog(Context context, String message) {
    super(context);
    showMessage(message);
  }

  /**
   * The supplied layout must contain a view with id R.id.message, which receives the text.
   */
  public MessageDialog(Context context, int layoutId, String message) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(layoutId);
    setCanceledOnTouchOutside(true);

    TextView messageView = findViewById(R.id.message);
    messageView.setText(message);
  }

  /**
   * Requests a window feature and then sets the layout, so it belongs before the dialog's content
   * is first installed, as in both constructors that use it.
   */
  public void showMessage(String message) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_message);
    setCanceledOnTouchOutside(true);

    TextView messageView = findViewById(R.id.message);
    messageView.setText(message);
  }

  /**
   * Dismiss after 'duration', in millisecond.
   */
  public MessageDialog dismissAfter(long duration) {
    // The timer is posted on the message view. If the window is already gone, the
    // IllegalArgumentException from dismiss is caught and printed instead of propagating.
    findViewById(R.id.message).postDelayed(() -> dismissSafely(), duration);

    return this;
  }

  private void dismissSafely() {
    try {
      dismiss();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
  }

  private void notifyClick(int which, DialogInterface.OnClickListener listener) {
    if (listener != null) {
      listener.onClick(this, which);
    }
  }
}
