/*
 * Builds AlertDialog builders in the CustomDialog style, each with one message and a single
 * negative button; the caller must still create and show the dialog.
 */
package com.taldaro.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.taldaro.config.R;

public class DialogUtils {
  public static AlertDialog.Builder createMessageDialog(
      Context context, int messageId, int okStringId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialog);
    builder.setMessage(messageId);
    builder.setNegativeButton(okStringId, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        // The button's only action is to close the dialog, so the message dialog needs no listener
        // from the caller.
        dialog.dismiss();
      }
    });
    return builder;
  }

  public static AlertDialog.Builder createDialog(
      Context context, int messageId, int buttonId, DialogInterface.OnClickListener clickListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialog);
    builder.setMessage(messageId);
    builder.setNegativeButton(buttonId, clickListener);
    return builder;
  }
}
