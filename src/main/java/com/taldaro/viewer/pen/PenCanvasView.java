/*
 * Adapts DrawingCanvasView to CanvasInterface by forwarding undo, redo, clearing and state queries
 * to the base view and by mapping colour values to a pen, highlight or eraser setup. The palette
 * colours are public static fields, so setPenColor changes them for every instance and also
 * changes what setPenType matches. Touch drawing starts disabled and stays off until
 * setViewEnabled(true) is called.
 */
package com.taldaro.viewer.pen;

import android.content.Context;

import java.io.File;

public class PenCanvasView extends DrawingCanvasView implements CanvasInterface {
    public PenCanvasView(final Context context) {
        super(context);

        // Touch input is ignored until it is enabled.
        setViewEnabled(false);
    }

    public static int redPenColor = 0xFFFF6C0E;
    public static int orangePenColor = 0xFFFF9933;
    public static int yellowPenColor = 0xFFFFFF00;
    public static int pinkPenColor = 0xFFFF66CC;
    public static int darkGreenPenColor = 0xFF009900;
    public static int bluePenColor = 0xFF00A8FF;
    public static int navyPenColor = 0xFF000099;
    public static int purplePenColor = 0xFF6600CC;
    public static int olivePenColor = 0xFFCC9900;
    public static int blackPenColor = 0xFF000000;
    public static int whitePenColor = 0xFFFFFFFF;
    public static int darkGrayPenColor = 0xFF666666;

    /**
     * Highlight colours carry alpha 0x50, so their strokes are translucent.
     */
    public static int orangeHltColor = 0x50F97500;
    public static int yellowHltColor = 0x50F5DE01;
    public static int pinkHltColor = 0x50FC9DCE;
    public static int greenHltColor = 0x50C5F837;
    public static int blueHltColor = 0x5000E5FF;
    public static int purpleHltColor = 0x50831F82;

    @Override
    public boolean canRedo() {
        return hasRedo();
    }

    @Override
    public boolean canUndo() {
        return hasUndo();
    }

    @Override
    public CanvasState getCanvasState(final String pngPage) {
        // Returns DRAWED if any line is in memory; otherwise returns ERASED if a file exists at
        // pngPage, and BLANK if it does not.
        if (getObjectInfos() != null && getObjectInfos().size() != 0) {
            return CanvasState.DRAWED;
        } else if (new File(pngPage).exists()) {
            return CanvasState.ERASED;
        } else {
            return CanvasState.BLANK;
        }
    }

    @Override
    public int getPenType() {
        return super.getColor();
    }

    @Override
    public boolean isDrawn() {
        return super.hasUndo();
    }

    @Override
    public void onDetached() {
        // Unlike onPreDetached, this also drops all lines and the redo history.
        clear();
        setViewEnabled(false);
    }

    @Override
    public void onPreDetached() {
        setViewEnabled(false);
    }

    @Override
    public void reDo() {
        redo();
    }

    @Override
    public void setMode(final int mode) {
        // Only 10 (black pen) and 11 (eraser) are handled; any other mode leaves the paint
        // unchanged.
        switch (mode) {
            case 10:
                setColor(0xFF000000);
                break;
            case 11:
                setEraseMode();
                break;
        }
    }

    @Override
    public void setPenColor(final PenColor penColor, final int type) {
        // Only seven PenColor cases write a field; any other value changes nothing.
        switch (penColor) {
            case RED:
                redPenColor = type;
                break;
            case ORANGE:
                orangePenColor = type;
                break;
            case BLUE:
                bluePenColor = type;
                break;
            case BLACK:
                blackPenColor = type;
                break;
            case GREEN_HLT:
                greenHltColor = type;
                break;
            case YELLOW_HLT:
                yellowHltColor = type;
                break;
            case PINK_HLT:
                pinkHltColor = type;
                break;
        }
    }

    @Override
    public void setPenType(final int color) {
        // Matches against the static fields' current values, plus a few fixed literals. Pen
        // colours and unmatched colours both go to setColor, the three highlight fields go to
        // setColorBlur, and fully transparent white selects erase mode. Example: 0x00FFFFFF
        // differs from whitePenColor in alpha, so it selects the eraser unless setPenColor has
        // stored that value in one of the fields checked earlier.
        if (color == blackPenColor ||
                color == redPenColor ||
                color == bluePenColor ||
                color == 0xFF33CCFF ||
                color == olivePenColor ||
                color == 0xFF663300 ||
                color == orangePenColor ||
                color == yellowPenColor ||
                color == darkGreenPenColor ||
                color == 0xFF99CC00 ||
                color == navyPenColor ||
                color == purplePenColor ||
                color == pinkPenColor ||
                color == 0xFFFFCC99 ||
                color == whitePenColor ||
                color == darkGrayPenColor) {
            super.setColor(color);
        } else if (color == yellowHltColor ||
                color == greenHltColor ||
                color == pinkHltColor) {
            super.setColorBlur(color);
        } else if (color == 0x00FFFFFF) {
            super.setEraseMode();
        } else {
            super.setColor(color);
        }
    }

    @Override
    public void trash() {
        super.clear();
    }

    @Override
    public void unDo() {
        undo();
    }
}
