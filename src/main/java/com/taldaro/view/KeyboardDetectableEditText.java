/*
 * Reports the release of Back to a listener before the input method handles it, which is when Back
 * closes the soft keyboard. The event still goes on to the normal handling, so the keyboard closes
 * as usual.
 */
package com.taldaro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells a listener when Back closes the soft keyboard.
 */
public class KeyboardDetectableEditText extends EditText {

    /** Called when Back closes the soft keyboard. */
    public interface OnKeyboardDismissListener {
        void onDismiss();
    }

    private OnKeyboardDismissListener listener;

    public KeyboardDetectableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * null clears the listener.
     */
    public void setOnKeyboardDismissListener(OnKeyboardDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP is reported, so one Back press makes one callback rather than two.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
            listener.onDismiss();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
