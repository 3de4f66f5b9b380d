/*
 * Holds the views of one pager item, with each two-element array indexed by position within the
 * item, one entry per page of a spread. PageController takes pageIndexes[0] as the item's first
 * page and scans quizLayers when searching.
 */
package com.taldaro.viewer.main.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taldaro.view.LockableScrollView;
import com.taldaro.view.PinchZoomLayout;
import com.taldaro.viewer.layer.BlurLayer;
import com.taldaro.viewer.layer.LinkLayer;
import com.taldaro.viewer.layer.NoteLayer;
import com.taldaro.viewer.layer.QuizLayer;
import com.taldaro.viewer.pen.PenCanvasView;

public class PageSlot {
    /**
     * Both entries, like index, start at -1.
     */
    public int[] pageIndexes = {-1, -1};
    public int index = -1;
    public View pageView;
    public LockableScrollView scrollView;
    public PinchZoomLayout zoomLayer;
    public boolean[] loaded = new boolean[2];
    public ImageView[] images = new ImageView[2];
    public LinkLayer[] linkLayers = new LinkLayer[2];
    public QuizLayer[] quizLayers = new QuizLayer[2];
    public BlurLayer[] blurLayers = new BlurLayer[2];
    public NoteLayer[] noteLayers = new NoteLayer[2];
    public FrameLayout[] frames = new FrameLayout[2];
    public PenCanvasView[] penLayers = new PenCanvasView[2];
}
