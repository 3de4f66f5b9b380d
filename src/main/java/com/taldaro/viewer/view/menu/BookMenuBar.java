/*
 * MenuLayout for the tool bar that routes every button to one onClick. The four panel buttons
 * toggle their panels, and the focus and exercise buttons post a panel event with their checked
 * state and mode. setupViews runs from onFinishInflate, once the buttons exist.
 */
package com.taldaro.viewer.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.taldaro.viewer.res.R;

/**
 * The viewer's tool bar: contents, search, read-to-me and note panels, and the page's focus and
 * exercise buttons (modes 0 and 1 of the quiz layers) shown while checked.
 */
public class BookMenuBar extends MenuLayout implements View.OnClickListener {

    public BookMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }

    @Override
    public void setupViews() {
        // Every id listed must be in the inflated layout, since findViewById's result is used
        // directly.
        int[] buttons = {R.id.function_menu_toc, R.id.function_menu_search, R.id.function_menu_read_to_me, R.id.function_menu_mark,
                R.id.function_menu_focus, R.id.function_menu_exercise};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.function_menu_toc) {
            togglePanelSeven();
        } else if (id == R.id.function_menu_search) {
            togglePanelFive();
        } else if (id == R.id.function_menu_read_to_me) {
            togglePanelSix();
        } else if (id == R.id.function_menu_mark) {
            togglePanelThree();
        } else {
            // Only the focus and exercise ids reach here: any view other than focus is taken as
            // exercise (mode 1), and both must be CompoundButtons for the cast.
            postPanelEvent(((CompoundButton) v).isChecked(), id == R.id.function_menu_focus ? 0 : 1);
        }
    }
}
