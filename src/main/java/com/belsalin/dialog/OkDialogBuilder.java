/*
 * Preconfigures an AlertDialog builder with the standard notice message and an OK button that only
 * dismisses the dialog. Callers can still override any setting before create.
 */
package com.belsalin.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.belsalin.common.R;

public class OkDialogBuilder extends AlertDialog.Builder {
  public OkDialogBuilder(Context context) {
    super(context);

    setCancelable(true);
    setMessage(context.getString(R.string.notice_message));
    setPositiveButton(context.getResources().getString(R.string.ok), (dialog, which) -> {
      dialog.dismiss();
    });
  }
}
