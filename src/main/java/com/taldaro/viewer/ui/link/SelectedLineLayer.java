/*
 * LineLayer that can also draw one selected line on top of its list; select sets it, and deselect
 * or clear removes it.
 */
package com.taldaro.viewer.ui.link;

import android.graphics.Canvas;

public class SelectedLineLayer extends LineLayer {

    private boolean hasSelection;
    private Line selectedLine;

    @Override
    public void clear() {
        super.clear();
        hasSelection = false;
        selectedLine = null;
    }

    /**
     * The selected line is not in the list and is drawn after it, so it appears above every listed
     * line.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (hasSelection && selectedLine != null) {
            canvas.drawPath(selectedLine.toPath(), paintFor(selectedLine));
        }
    }

    public void select(Line line) {
        selectedLine = line;
        hasSelection = true;
    }

    public void deselect() {
        selectedLine = null;
        hasSelection = false;
    }
}
