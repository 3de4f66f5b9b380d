/*
 * Sticky note view that can be drawn in one of three colors: yellow, pink or green. Each color is
 * a code from 1000 to 1002, and the static helpers convert between these codes and the names
 * "yellow", "pink" and "green". setColor clears the three swatch selections, then applies the body
 * and frame drawables and the selected swatch for the chosen color. Expanding inflates a new
 * layout and reapplies the stored color. Collapsing wires the swatch buttons to onClick.
 */
package com.taldaro.viewer.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.squareup.otto.Subscribe;

import com.taldaro.util.ui.AnimationUtil;
import com.taldaro.viewer.event.ViewerFlags;
import com.taldaro.viewer.res.R;

public class ColorPickerPage extends TextNoteView implements View.OnClickListener {

    public static final int TYPE_STICKY = 1;
    public static final int COLOR_YELLOW = 1000;
    public static final int COLOR_PINK = 1001;
    public static final int COLOR_GREEN = 1002;
    public static final int DEFAULT_COLOR = COLOR_YELLOW;
    private int color = COLOR_YELLOW;

    public ColorPickerPage(Context context, long id, int page, int noteX, int noteY,
        int noteColor) {
        super(context, TYPE_STICKY, id, page, noteX, noteY);
        setColor(noteColor);
    }

    /**
     * Case-insensitive. Any other name, including null, gives yellow.
     */
    public static int colorFromName(String colorName) {
        int color = COLOR_YELLOW;
        if ("green".equalsIgnoreCase(colorName)) {
            color = COLOR_GREEN;
        } else if ("pink".equalsIgnoreCase(colorName)) {
            color = COLOR_PINK;
        }
        return color;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.color_green) {
            setColor(COLOR_GREEN);
        } else if (id == R.id.color_pink) {
            setColor(COLOR_PINK);
        } else if (id == R.id.color_yellow) {
            setColor(COLOR_YELLOW);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Any page change reopens a collapsed note.
     */
    @Subscribe
    @Override
    public void onPageChanged(ViewerFlags.IntPair pair) {
        if (isCollapsed()) {
            expand();
        }
    }

    public void setColor(int color) {
        // The first child is the inflated note body. Before onExpandStart adds it there may be no
        // child, so only the frame is drawn.
        View background = getChildCount() > 0
                ? getChildAt(0) : null;
        View yellowRadio = findViewById(R.id.color_yellow);
        View greenRadio = findViewById(R.id.color_green);
        View pinkRadio = findViewById(R.id.color_pink);

        // All three swatches are cleared first, so exactly one ends up selected whichever color
        // wins.
        if (null != yellowRadio) {
            yellowRadio.setSelected(false);
        }

        if (null != greenRadio) {
            greenRadio.setSelected(false);
        }

        if (null != pinkRadio) {
            pinkRadio.setSelected(false);
        }

        switch (color) {
            case COLOR_GREEN:
                if (null != background) {
                    background.setBackgroundResource(R.drawable.note_body_green);
                }

                if (null != greenRadio) {
                    greenRadio.setSelected(true);
                }

                setBackgroundResource(R.drawable.note_frame_green);
                break;
            case COLOR_PINK:
                if (null != background) {
                    background.setBackgroundResource(R.drawable.note_body_pink);
                }

                if (null != pinkRadio) {
                    pinkRadio.setSelected(true);
                }

                setBackgroundResource(R.drawable.note_frame_pink);
                break;
            // Any code other than green or pink is drawn as yellow, but the raw value is still
            // stored below, so getColor returns it unchanged.
            default:
                if (null != background) {
                    background.setBackgroundResource(R.drawable.note_body_yellow);
                }

                if (null != yellowRadio) {
                    yellowRadio.setSelected(true);
                }

                setBackgroundResource(R.drawable.note_frame_yellow);
        }

        this.color = color;
    }

    @Override
    public void onExpandEnd() {
        super.onExpandEnd();
        // Moves the note from where it is now to its stored note position, on both axes, over 120.
        AnimationUtil.animateProperty(this, "x", 120, getX(), getNoteX());
        AnimationUtil.animateProperty(this, "y", 120, getY(), getNoteY());
    }

    @Override
    public void onExpandStart() {
        // The old layout is dropped and a fresh sticky-note layout is inflated, so the color must
        // be reapplied to the new views.
        removeAllViews();
        addView(LayoutInflater.from(getContext()).inflate(R.layout.sticky_note, null));
        setColor(color);
    }

    @Override
    public void onCollapseEnd() {
        super.onCollapseEnd();
        View pickerLayout = findViewById(R.id.color_picker);

        // Listeners and the editor are set up only when the current layout contains the picker.
        // Each swatch id is then expected inside it.
        if (null != pickerLayout) {
            pickerLayout.findViewById(R.id.color_green).setOnClickListener(this);
            pickerLayout.findViewById(R.id.color_pink).setOnClickListener(this);
            pickerLayout.findViewById(R.id.color_yellow).setOnClickListener(this);
            initEditor();
        }
    }

    @Override
    public void onCollapseStart() {
    }

    /**
     * Inverse of colorFromName; an unknown code maps to "yellow".
     */
    public static String colorName(int color) {
        String colorName = "yellow";
        switch (color) {
            case COLOR_GREEN:
                colorName = "green";
                break;
            case COLOR_PINK:
                colorName = "pink";
                break;
        }
        return colorName;
    }

    @Override
    public int getAnswerId() {
        return 0;
    }
}
