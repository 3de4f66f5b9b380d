/*
 * PageJumpView for the page bar: the go button hands the typed text to goToPage. activate and hide
 * first run the base behaviour, then show or remove the view from layout.
 */
package com.taldaro.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.taldaro.viewer.res.R;

/**
 * The page number field of the page bar; a valid number jumps there and closes the field.
 */
public class BookPageJump extends PageJumpView {

    public BookPageJump(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.page_jump_go).setOnClickListener(v -> {
            // The field closes only when goToPage reports success; otherwise it stays open with
            // the typed text.
            if (goToPage(((TextView) findViewById(R.id.page_jump_input)).getText().toString())) hide(true);
        });
    }

    @Override
    public void activate(int orientation) {
        super.activate(orientation);
        setVisibility(VISIBLE);
    }

    @Override
    public void hide(boolean animate) {
        super.hide(animate);
        setVisibility(GONE);
    }
}
