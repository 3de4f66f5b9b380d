/*
 * Shows a short message in a titleless dialog built from the simple-message layout; an outside tap
 * closes it.
 */
package com.belsalin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.belsalin.common.R;

public class SimpleMessageDialog extends Dialog {
  /**
   * Constructor
   */
  public SimpleMessageDialog(Context context) {
    super(context);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_simple_message);
    setCanceledOnTouchOutside(true);
  }

  /**
   * Both setters return this, so a message can be set and the dialog shown in one expression.
   */
  public SimpleMessageDialog setMessageRes(int resId) {
    TextView messageView = findViewById(R.id.message);
    messageView.setText(resId);

    return this;
  }

  public SimpleMessageDialog setMessage(String message) {
    TextView messageView = findViewById(R.id.message);
    messageView.setText(message);

    return this;
  }

  /**
   * Static helpers that create, fill and show a new dialog on each call.
   */
  public static class SimpleMessageDialogShower {
    public static void showRes(Context context, int resId) {
      new SimpleMessageDialog(context).setMessageRes(resId).show();
    }

    public static void show(Context context, String message) {
      new SimpleMessageDialog(context).setMessage(message).show();
    }
  }
}
