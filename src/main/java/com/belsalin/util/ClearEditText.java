/*
 * Text field that shows a clear icon at its right end while it has focus and holds text; releasing
 * a touch on the icon clears the text and any error. The view registers itself as its own touch,
 * focus and text listener. The overridden setters store outside listeners, which it calls after
 * its own handling, instead of replacing it.
 */
package com.belsalin.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.taldaro.brc.R;

public class ClearEditText extends AppCompatEditText implements TextWatcher, View.OnTouchListener,
        View.OnFocusChangeListener {
    private Drawable clearIcon;
    private View.OnFocusChangeListener focusChangeListener;
    private View.OnTouchListener touchListener;

    public ClearEditText(Context context) {
        super(context);
        initView();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ic_brc_viewer_close);
        clearIcon = DrawableCompat.wrap(d);
        // Bounds must be set because setCompoundDrawables, unlike the intrinsic-bounds variant,
        // draws with the drawable's current bounds.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        // Calls go to super because the overrides below only store the listener and would not
        // register this view.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    private void setClearIconVisible(boolean visible) {
        clearIcon.setVisible(visible, false);
        setCompoundDrawables(null, null, (visible ? clearIcon : null), null);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // Regaining focus restores the icon only if text remains.
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(view, hasFocus);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text set while the field is unfocused leaves the icon hidden. Clearing via the icon
        // fires this with length 0, which hides the icon.
        if (isFocused()) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) { }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getX();
        // The hit zone is the icon width plus the right padding at the end of the field. For
        // example, width 600, padding 16 and icon width 48 mean x above 536.
        if (clearIcon.isVisible() && x > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setError(null);
                setText(null);
            }
            // Every event in the zone is consumed, not only ACTION_UP, so the view's own touch
            // handling does not run there.
            return true;
        }
        // Outside the zone, returning false lets the EditText handle the touch normally, unless
        // the outside listener consumes it.
        return touchListener != null && touchListener.onTouch(v, event);
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        this.focusChangeListener = listener;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        this.touchListener = listener;
    }
}
