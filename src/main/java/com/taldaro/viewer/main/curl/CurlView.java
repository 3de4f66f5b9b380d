/*
 * Turns pages by touch on a GL surface that draws only on request. handleTouch maps each touch
 * into the renderer's coordinates. On the first sideways move, startTurn picks a direction and
 * loads the meshes; later moves update the fold, which onDrawFrame hands to pageMesh each frame.
 * On release the view either posts a page jump or falls back to the current page.
 */
package com.taldaro.viewer.main.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.event.VideoArgs;

/**
 * Page-curl surface. A drag to the left turns the current page over onto the next one, a drag to
 * the right turns the previous page back. Released past the middle, the turn completes and the new
 * page is posted as a VideoArgs.VideoPosition (page, previous page), the page-jump event; otherwise
 * the page falls back.
 */
public class CurlView extends GLSurfaceView implements CurlRenderer.RenderCallback {
    private static final int TURN_NONE = 0;
    private static final int TURN_NEXT = 1;
    private static final int TURN_PREVIOUS = -1;

    private final CurlRenderer renderer;
    /** The page that turns: the current page, or the previous page while it is turned back. */
    private final CurlPageMesh pageMesh = new CurlPageMesh();
    /** The page the turning one uncovers. */
    private final CurlPageMesh underMesh = new CurlPageMesh();
    private CurlPageProvider pageProvider;
    private int currentIndex;
    private int turn = TURN_NONE;
    /**
     * Where the gesture started, in the renderer's coordinates after mapPoint.
     */
    private float downX;
    /**
     * Written by touches and read each frame by onDrawFrame, hence volatile; NaN while no turn is
     * under way.
     */
    private volatile float fold = Float.NaN;

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new CurlRenderer(this);
        setRenderer(renderer);
        // Frames are drawn only on requestRender, which is why every state change below asks for
        // one.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        renderer.addMesh(pageMesh);
    }

    /**
     * A null provider leaves the pages without previews.
     */
    public void setPageProvider(CurlPageProvider pageProvider) {
        this.pageProvider = pageProvider;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
        renderer.setCurrentIndex(index);
        // Ends any turn first, so that the previous page loaded into pageMesh for a backward turn
        // is replaced below.
        endTurn();
        if (pageProvider != null) {
            pageMesh.setBitmap(pageProvider.getPageBitmap(index));
        }
        requestRender();
    }

    /**
     * The full bitmap of the current page; ignored while a page is being turned.
     */
    public void setPageBitmap(Bitmap bitmap) {
        // During a backward turn pageMesh shows the previous page, so a current-page bitmap would
        // land on the wrong page.
        if (turn == TURN_NONE) {
            pageMesh.setBitmap(bitmap);
            requestRender();
        }
    }

    public void handleTouch(MotionEvent event) {
        PointF point = new PointF(event.getX(), event.getY());
        renderer.mapPoint(point);
        RectF rect = renderer.getRect(CurlRenderer.PAGE_RIGHT);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = point.x;
                break;
            case MotionEvent.ACTION_MOVE:
                // The direction is fixed by the first move that goes left or right. A move with no
                // page in that direction leaves turn unset, and the next move tries again.
                if (turn == TURN_NONE) {
                    startTurn(point.x);
                }
                // The turned edge follows the finger, so the fold lies halfway between them.
                if (turn == TURN_NEXT) {
                    // Example: with rect -1..1, down at 0.8 and the finger at 0.2, fold = 1 -
                    // 0.6/2 = 0.7. The mirrored right edge then lands at 2*0.7 - 1 = 0.4, which
                    // has moved 0.6, just as the finger has.
                    fold = Math.max(rect.left, Math.min(rect.right, rect.right - (downX - point.x) / 2));
                } else if (turn == TURN_PREVIOUS) {
                    fold = Math.max(rect.left, Math.min(rect.right, rect.left + (point.x - downX) / 2));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float middle = rect.centerX();
                int target = currentIndex;
                // The fold moves half as far as the finger, so passing the centre takes a drag
                // longer than the page's width: with width 2, a drag of 2.2 puts the fold at -0.1.
                // A cancel is treated like a release.
                if (turn == TURN_NEXT && fold < middle) {
                    target = currentIndex + 1;
                } else if (turn == TURN_PREVIOUS && fold > middle) {
                    target = currentIndex - 1;
                }
                // A completed turn only posts the jump; the view changes when the new index comes
                // back through setCurrentIndex. A turn that falls back reloads the current page,
                // which also ends the turn.
                if (target != currentIndex) {
                    EventBus.post(new VideoArgs.VideoPosition(target, currentIndex));
                } else if (turn != TURN_NONE) {
                    setCurrentIndex(currentIndex);
                }
                break;
        }
        requestRender();
    }

    private void startTurn(float x) {
        // Without a provider the count is 0, so no forward turn can start.
        int count = pageProvider != null ? pageProvider.getPageCount() : 0;
        if (x < downX && currentIndex + 1 < count) {
            turn = TURN_NEXT;
            underMesh.setBitmap(pageProvider.getPageBitmap(currentIndex + 1));
        } else if (x > downX && currentIndex > 0 && pageProvider != null) {
            turn = TURN_PREVIOUS;
            underMesh.setBitmap(pageProvider.getPageBitmap(currentIndex));
            pageMesh.setBitmap(pageProvider.getPageBitmap(currentIndex - 1));
        } else {
            return;
        }
        // The page under is drawn first; addMesh puts the turning page back on top.
        renderer.addMesh(underMesh);
        renderer.addMesh(pageMesh);
    }

    private void endTurn() {
        turn = TURN_NONE;
        fold = Float.NaN;
        renderer.removeMesh(underMesh);
    }

    @Override
    public void onSurfaceCreated() {
        // A new surface means a new GL context whose textures are gone; both meshes upload again
        // on their next frame.
        pageMesh.resetTexture();
        underMesh.resetTexture();
    }

    @Override
    public void onPageSizeChanged(int width, int height) {
        requestRender();
    }

    @Override
    public void onDrawFrame() {
        RectF rect = renderer.getRect(CurlRenderer.PAGE_RIGHT);
        // Both meshes take the same rect, so the uncovered page lies exactly under the turning
        // one.
        pageMesh.setRect(rect);
        underMesh.setRect(rect);
        pageMesh.setFold(fold);
    }
}
