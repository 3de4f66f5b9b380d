/*
 * Declares the contract of a drawing canvas: loading and saving strokes and previews, undo and
 * redo, pen type, color and mode, and a listener told when undo or redo becomes available. It also
 * holds the shared constants for modes, stroke actions, colors, thicknesses and the saved file
 * extension.
 */
package com.taldaro.viewer.pen;

public interface CanvasInterface {
    void loadDrawing(String path);
    void savePreview(String savePath);
    void saveDrawing(String savePath);
    boolean isDrawn();
    void reDo();
    void unDo();
    boolean canUndo();
    boolean canRedo();
    float getThickness();
    int getPenType();
    void setPenType(int type);
    void setMode(int type);
    void onDetached();
    void trash();
    void setCanvasListener(CanvasListener listener);
    void setPenColor(PenColor selectedPenColor, int penType);
    CanvasState getCanvasState(String savePath);

    int MODE_PEN = 10;
    int MODE_ERASER = 11;
    int MODE_CLEAR = 12;
    int MODE_START = 13;
    int MODE_END = 14;

    /**
     * These values equal the PathPoint type codes that CanvasStorage.loadPaths reads: 0 starts a
     * path, 1 extends it and 2 ends it.
     */
    int ACTION_START = 0;
    int ACTION_MOVE = 1;
    int ACTION_END = 2;

    int ERASER = 0x00FFFFFF;

    int COLOR_BEIGE = 0xFFFFCC99;
    int COLOR_BLACK = 0xFF000000;
    int COLOR_BLUE = 0xFF00A8FF;
    int COLOR_BLUE_HIGHLIGHT = 0x5000E5FF;
    int COLOR_BROWN = 0xFFCC9900;
    int COLOR_GREEN = 0xFF009900;
    int COLOR_GREEN_HIGHLIGHT = 0x50C5F837;
    int COLOR_GREY = 0xFF666666;
    int COLOR_NAVY= 0xFF000099;
    int COLOR_ORANGE = 0xFFFF9933;
    int COLOR_ORANGE_HIGHLIGHT = 0x50F97500;
    int COLOR_PINK = 0xFFFF66CC;
    int COLOR_PINK_HIGHLIGHT = 0x50FC9DCE;
    int COLOR_PURPLE = 0xFF6600CC;
    int COLOR_PURPLE_HIGHLIGHT = 0x50831F82;
    int COLOR_RED = 0xFFFF6C0E;
    int COLOR_REDDISH_BROWN = 0xFF663300;
    int COLOR_SKYBLUE = 0xFF33CCFF;
    int COLOR_WHITE = 0xFFFFFFFF;
    int COLOR_YELLOW = 0xFFFFFF00;
    int COLOR_YELLOW_GREEN = 0xFF99CC00;
    int COLOR_YELLOW_HIGHLIGHT = 0x50F5DE01;

    String DEFAULT_FILE_EXT = ".png";
    enum PenColor {
        RED, BLUE, BLACK, ORANGE, GRAY, YELLOW, WHITE, GREEN, BROWN, PINK, DARKBLUE, PURPLE,
        GREEN_HLT, YELLOW_HLT, PINK_HLT, PURPLE_HLT, ORANGE_HLT, BLUE_HLT;
    }
    enum CanvasState { DRAWED, BLANK, ERASED, ERROR }

    /**
     * Stroke widths use the same unit as LineInfo.width. MEDIUM equals the 13f default that
     * LineInfo uses for new and repaired lines.
     */
    float THICKNESS_BOLD = 38f;

    float THICKNESS_THICK = 25f;

    float THICKNESS_MEDIUM = 13f;

    float THICKNESS_THIN = 5f;

    /**
     * Receives whether undo and redo are currently possible, in that argument order.
     */
    interface CanvasListener {
        void onStateChanged(boolean undo, boolean redo);
    }

    void onPreDetached();

}
