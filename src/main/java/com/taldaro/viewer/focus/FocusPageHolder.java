/*
 * Keeps the views of one slider slot and the crop they show, so the adapter can resize, rebind and
 * hand the pen to that slot without looking the views up again. The adapter fills the fields in
 * instantiateItem. bind and resizeLayers size the image, quiz and link layers to the crop's layout
 * size and redraw the layers. attachPenDrawer and detachPenDrawer switch the scroll and pinch
 * views between drawing and normal touch.
 */
package com.taldaro.viewer.focus;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taldaro.view.LockableScrollView;
import com.taldaro.view.PinchZoomLayout;
import com.taldaro.viewer.layer.LinkLayer;
import com.taldaro.viewer.layer.QuizLayer;
import com.taldaro.viewer.pen.PenCanvasView;
import com.taldaro.viewer.view.PenDrawerView;

public class FocusPageHolder {
    /**
     * Position and page number stay -1 until the adapter fills this slot.
     */
    public int position = -1;
    public int pageNumber = -1;
    public FocusPage page;
    public ImageView imageView;
    public PinchZoomLayout pinchLayout;
    public LockableScrollView scrollView;
    public QuizLayer quizLayer;
    public LinkLayer linkLayer;
    public FrameLayout penContainer;
    public PenCanvasView penCanvas;
    public boolean visible;

    private ViewGroup.LayoutParams applyLayoutSize(View view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        return layoutParams;
    }

    private void scrollBy(final int newOffset, final int currentOffset) {
        scrollView.smoothScrollBy(0, newOffset - currentOffset);
    }

    private void updateFrameSize() {
        // Inner size of the pinch layout: its size minus padding, so 1080 wide with 24 padding on
        // each side gives 1032.
        int newWidth = pinchLayout.getWidth() - pinchLayout.getPaddingLeft() - pinchLayout.getPaddingRight();
        int newHeight = pinchLayout.getHeight() - pinchLayout.getPaddingTop() - pinchLayout.getPaddingBottom();
        penContainer.setLayoutParams(applyLayoutSize(penContainer, newWidth, newHeight));
    }

    public void bind(int newWidth, int newHeight) {
        // Resizes first, then empties both layers before showing the crop, so they are refilled
        // from empty.
        resizeLayers(newWidth, newHeight);
        quizLayer.clearViews();
        linkLayer.clearViews();
        quizLayer.showPageWithFocus(pageNumber + 1, page);
        linkLayer.setFocusPage(pageNumber + 1, page);
    }

    public void scrollToOffset(int newOffset, int currentOffset) {
        // Scrolls only downward, by newOffset minus currentOffset, and a difference of zero or
        // less does nothing. The scroll is posted, so it runs after work already queued on the
        // view.
        if (scrollView != null && newOffset - currentOffset > 0) {
            scrollView.post(() -> scrollBy(newOffset, currentOffset));
        }
    }

    public void attachPenDrawer(PenDrawerView view) {
        // The scroll view is marked as drawing and pinch handling is interrupted before the drawer
        // takes the pen container.
        scrollView.setDrawing(true);
        pinchLayout.setInterrupt(true);
        view.addCanvas(penContainer);
    }

    public void detachPenDrawer(PenDrawerView view) {
        scrollView.setDrawing(false);
        pinchLayout.setInterrupt(false);
        // The drawing is saved for its page before the drawer lets go of the canvas.
        view.saveDrawings();
        view.releaseViews();
    }

    public void resizeLayers(int newWidth, int newHeight) {
        // The image and both layers get the crop's layout size, and the pen canvas the same source
        // size. The -1 values make the pen container MATCH_PARENT until the posted update.
        imageView.setLayoutParams(applyLayoutSize(imageView, newWidth, newHeight));
        quizLayer.setLayoutParams(applyLayoutSize(quizLayer, newWidth, newHeight));
        linkLayer.setLayoutParams(applyLayoutSize(linkLayer, newWidth, newHeight));
        penCanvas.setSourceSize(newWidth, newHeight);
        penContainer.setLayoutParams(applyLayoutSize(penContainer, -1, -1));
        // The pen container takes the pinch layout's inner size once it has been laid out.
        penContainer.post(() -> updateFrameSize());
    }
}
