/*
 * Shows a titleless dialog with an optional heading, a body text and up to two buttons, each given
 * a label and a listener. The button row becomes visible once either button is configured. The
 * dialog can also dismiss itself after a delay.
 */
package com.belsalin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belsalin.common.R;

/**
 * 兩個按鈕的提示對話盒
 */
public class TwoButtonDialog extends Dialog {

  /**
   * Constructor
   */
  public TwoButtonDialog(Context context, int resId) {
    super(context);
    // An empty title skips the branch that makes the heading view visible.
    setTexts("", context.getString(resId));
  }

  /**
   * Constructor
   */
  public TwoButtonDialog(Context context, String title, int resId) {
    super(context);
    setTexts(title, context.getString(resId));
  }

  /**
   * Requests a window feature before setContentView, so it has to run before anything else
   * installs the dialog's content.
   */
  public void setTexts(String title, String message) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_two_button);
    setCanceledOnTouchOutside(true);

    if (title.length() != 0) {
      TextView titleView = findViewById(R.id.dialog_title);
      titleView.setVisibility(View.VISIBLE);
      titleView.setText(title);
    }

    TextView messageView = findViewById(R.id.dialog_body);
    messageView.setText(message);
  }

  /**
   * The delay is in milliseconds. A dismissal that throws IllegalArgumentException is printed
   * rather than propagated.
   */
  public TwoButtonDialog dismissAfter(long duration) {
    findViewById(R.id.message).postDelayed(() -> dismissSafely(), duration);

    return this;
  }

  public void setFirstButton(int labelId, DialogInterface.OnClickListener listener) {
    Button button = findViewById(R.id.button_first);

    button.setText(labelId);
    button.setOnClickListener((view) -> {
      onFirstButtonClick(listener, view);
    });

    // Reveals the shared button container, so configuring a single button is enough to show the
    // row.
    findViewById(R.id.button_container).setVisibility(View.VISIBLE);
  }

  public void setSecondButton(int labelId, DialogInterface.OnClickListener listener) {
    Button button = findViewById(R.id.button_second);

    button.setText(labelId);
    button.setOnClickListener((view) -> {
      onSecondButtonClick(listener, view);
    });

    findViewById(R.id.button_container).setVisibility(View.VISIBLE);
  }

  private void onFirstButtonClick(DialogInterface.OnClickListener listener, View view) {
    notifyClick(view.getId(), listener);
  }

  private void onSecondButtonClick(DialogInterface.OnClickListener listener, View view) {
    notifyClick(view.getId(), listener);
  }

  private void dismissSafely() {
    try {
      dismiss();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
  }

  /**
   * which is the clicked button's view id; a null listener ignores the click.
   */
  private void notifyClick(int which, DialogInterface.OnClickListener listener) {
    if (listener != null) {
      listener.onClick(this, which);
    }
  }
}
