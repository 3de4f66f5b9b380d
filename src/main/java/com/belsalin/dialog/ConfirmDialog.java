/*
 * Builds a modal confirmation dialog with a title and message from string resources and two
 * buttons. The button labels and listeners are set after construction. Back and outside taps are
 * disabled, so closing the dialog is left to the listeners or the caller.
 */
package com.belsalin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belsalin.common.R;

/**
 * 提示對話盒
 */
public class ConfirmDialog extends Dialog {

  /**
   * Constructor
   */
  public ConfirmDialog(Context context, int titleResId, int resId) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_confirm);
    setCanceledOnTouchOutside(false);
    setCancelable(false);

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    TextView title = findViewById(R.id.confirm_title);
    title.setText(titleResId);

    TextView messageView = findViewById(R.id.message);
    messageView.setText(resId);
  }

  /**
   * Calling this again replaces the label and the listener. The listener gets the button's view id
   * as which, and the dialog is not dismissed automatically.
   */
  public void setPositiveButton(int labelId, DialogInterface.OnClickListener listener) {
    Button button = findViewById(R.id.button_first);

    button.setText(labelId);
    button.setOnClickListener((view) -> {
      onPositiveClick(listener, view);
    });
  }

  public void setNegativeButton(int labelId, DialogInterface.OnClickListener listener) {
    Button button = findViewById(R.id.button_second);

    button.setText(labelId);
    button.setOnClickListener((view) -> {
      onNegativeClick(listener, view);
    });
  }

  private void onPositiveClick(DialogInterface.OnClickListener listener, View view) {
    notifyClick(view.getId(), listener);
  }

  private void onNegativeClick(DialogInterface.OnClickListener listener, View view) {
    notifyClick(view.getId(), listener);
  }

  /**
   * A null listener turns the click into a no-op.
   */
  private void notifyClick(int which, DialogInterface.OnClickListener listener) {
    if (listener != null) {
      listener.onClick(this, which);
    }
  }
}
