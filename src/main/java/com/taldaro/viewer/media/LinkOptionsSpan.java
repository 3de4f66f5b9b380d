/*
 * Underlines a URL and, on click, opens a dialog titled with the trimmed URL that offers two
 * items; choosing the first opens the URL in a browser, and any choice closes the dialog.
 */
package com.taldaro.viewer.media;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.style.URLSpan;
import android.view.View;

import com.taldaro.util.IntentUtils;

public class LinkOptionsSpan extends URLSpan {

    private String url;
    private final String[] options = new String[]{"Open", "Edit"};

    public LinkOptionsSpan(String url) {
        super(url);
        // The trimmed copy is used for the title and the browser, while the base span keeps the
        // string as given.
        this.url = url.trim();
    }

    @Override
    public void onClick(View widget) {
        AlertDialog.Builder builder = new AlertDialog.Builder(widget.getContext());
        builder.setTitle(url);
        builder.setItems(options, (dialog, which) -> onOptionSelected(widget, dialog, which));
        builder.show();
    }

    private void onOptionSelected(View v, DialogInterface dialog, int which) {
        // Only the first item acts; the second only dismisses the dialog.
        if (0 == which) {
            IntentUtils.openBrowser(v.getContext(), url);
        }
        dialog.dismiss();
    }
}
