/*
 * Shows a plain info message, from a resource or a string, in a titleless dialog that an outside
 * tap closes. The shower helpers build and show one in a single call.
 */
package com.belsalin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.belsalin.common.R;

public class InfoDialog extends Dialog {
  /**
   * Constructor
   */
  public InfoDialog(Context context) {
    super(context);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_info);
    setCanceledOnTouchOutside(true);
  }

  /**
   * Returns this so the setter can be chained straight into show().
   */
  public InfoDialog setMessageRes(int resId) {
    TextView messageView = findViewById(R.id.message);
    messageView.setText(resId);

    return this;
  }

  public InfoDialog setMessage(String message) {
    TextView messageView = findViewById(R.id.message);
    messageView.setText(message);

    return this;
  }

  public static class InfoDialogShower {
    public static void showRes(Context context, int resId) {
      new InfoDialog(context).setMessageRes(resId).show();
    }

    public static void show(Context context, String message) {
      new InfoDialog(context).setMessage(message).show();
    }
  }
}
