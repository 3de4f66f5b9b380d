/*
 * Note text field that drops a stale selection when a new touch starts and strips link spans from
 * pasted text. When linky is set, a paste also turns the whole content back into plain text.
 */
package com.taldaro.viewer.view;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class NoteEditText extends EditText {
  public boolean linky = false;

  private void removeUrlSpans() {
    // Assumes the editable buffer is a SpannableStringBuilder; any other Editable type fails this
    // cast.
    SpannableStringBuilder buffer = (SpannableStringBuilder) getText();
    URLSpan[] spans = buffer.getSpans(0, buffer.length(), URLSpan.class);

    // Spans are removed from the live buffer, so the shown text changes in place.
    for (URLSpan each : spans) {
      buffer.removeSpan(each);
    }
  }

  public NoteEditText(Context context) {
    super(context);
  }

  public NoteEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NoteEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    // Re-set the text to drop an existing selection when a new touch begins.
    if (getSelectionStart() != getSelectionEnd() && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      Editable text = getText();
      setText(null);
      setText(text);
    }
    return super.dispatchTouchEvent(event);
  }

  @Override public boolean onTextContextMenuItem(int id) {
    // The paste runs first so that the spans it brought in are present to strip.
    boolean result = super.onTextContextMenuItem(id);
    if (id == android.R.id.paste) {
      removeUrlSpans();
      if (linky) {
        // Re-setting from toString discards every remaining span, not only links.
        setText(getText().toString());
      }
    }
    return result;
  }

  public void setLinky(boolean linkify) {
    this.linky = linkify;
  }

}
