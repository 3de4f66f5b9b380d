package com.taldaro.viewer.main.curl;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 1.0 renderer for CurlView. Keeps the left and right page rects in
 * OpenGL coordinates and renders the registered curl meshes.
 */
public class CurlRenderer implements GLSurfaceView.Renderer {
    public static final int PAGE_LEFT                                   = 1;
    public static final int  PAGE_RIGHT                                  = 2;
    public static final int SHOW_ONE_PAGE                                = 1 << 0;
    public static final int  SHOW_TWO_PAGES                              = 1 << 1;

    private static final boolean DEBUG = false;
    private int surfaceWidth;
    private int surfaceHeight;
    private int currentIndex = -1;

    private int mode                                    = SHOW_ONE_PAGE;
    private RenderCallback callback;

    /**
     * List of curl pages to be rendered.
     */
    private Vector<CurlPageMesh> meshes;
    /**
     * Rect for render area.
     */
    private RectF glRect                                = new RectF();
    private RectF leftRect;
    private RectF rightRect;

    /**
     * Meshes are drawn in the order they were added; with depth testing disabled, later meshes
     * cover earlier ones.
     */
    public CurlRenderer(RenderCallback callback) {
        this.callback = callback;
        meshes = new Vector<CurlPageMesh>();

        leftRect = new RectF();
        rightRect = new RectF();
    }

    /**
     * Updates left and right rects based on glRect and mode, then reports the
     * page size in pixels to the callback.
     */
    private void updateRects() {
        // Until onSurfaceChanged sets glRect, there is no size to split and no pixel size to
        // report, so nothing is updated.
        if (glRect.width() == 0 || glRect.height() == 0)
            return;

        leftRect.set(glRect);
        rightRect.set(glRect);

        if (mode == SHOW_ONE_PAGE) {
            // In one-page mode the left rect is shifted a full width to the left, off-screen, and
            // the right rect covers the whole surface. Example: ratio 0.625 moves left from
            // -0.625..0.625 to -1.875..-0.625.
            leftRect.offset(-rightRect.width(), 0);
        } else {
            // In two-page mode the surface is split at its centre.
            leftRect.right = (leftRect.right + leftRect.left) / 2f;
            rightRect.left = leftRect.right;
        }

        // Scales the right page's share of glRect to pixels. Example: a 1600x1000 surface in
        // two-page mode gives 1.6 / 3.2 * 1600 = 800 by 1000. The heights are both negative
        // because top > bottom, so their ratio stays positive.
        int width = (int)(rightRect.width() * surfaceWidth / glRect.width());
        int height = (int)(rightRect.height() * surfaceHeight / glRect.height());
        callback.onPageSizeChanged(width, height);
    }

    /**
     * Add curl mesh to be rendered.
     */
    public synchronized void addMesh(CurlPageMesh mesh) {
        // Removing first keeps each mesh in the list at most once, and moves a re-added mesh to
        // the end so it is drawn on top.
        removeMesh(mesh);
        meshes.add(mesh);
    }

    /**
     * Returns rect reserved for left or right page, in OpenGL coordinates.
     * PAGE_LEFT means left page rect and PAGE_RIGHT right page rect.
     */
    public RectF getRect(int index) {
        // The literals match PAGE_LEFT and PAGE_RIGHT. Any other index returns null.
        if (index == 1) {
            return leftRect;
        } else if (index == 2) {
            return rightRect;
        }
        return null;
    }

    /**
     * Removes curl mesh.
     */
    public synchronized void removeMesh(CurlPageMesh mesh) {
        // Keeps removing until no copy of the mesh is left in the list.
        while (meshes.remove(mesh))
            ;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Sets mode. Value SHOW_ONE_PAGE means only right page is visible. Value
     * SHOW_TWO_PAGES means both left and right pages are visible.
     */
    public synchronized void setMode(int mode) {
        // Values other than the two mode constants are ignored, and the current mode is kept.
        if (mode == SHOW_ONE_PAGE) {
            this.mode = mode;
            updateRects();
        } else if (mode == SHOW_TWO_PAGES) {
            this.mode = mode;
            updateRects();
        }
    }

    /**
     * Transforms physical x,y coordinates into OpenGL surface coordinates.
     */
    public void mapPoint(PointF point) {
        // Maps x linearly from 0..surfaceWidth to left..right.
        point.x = glRect.left + (glRect.width() * point.x / surfaceWidth);
        // glRect.height() is -2, so this is 1 - 2 * y / surfaceHeight. Screen y 0 maps to 1 and
        // surfaceHeight maps to -1, which flips the axis.
        point.y = glRect.top - (-glRect.height() * point.y / surfaceHeight);
    }

    /**
     * Lets the callback prepare the frame, then renders the curl meshes.
     */
    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        // The callback runs first so the owner can update the meshes before they are drawn this
        // frame.
        callback.onDrawFrame();

        for (int i = 0; i < meshes.size(); i++) {
            meshes.get(i).onDrawFrame(gl);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        gl.glViewport(0, 0, w, h);

        float ratio = (float)w / h;
        surfaceWidth = w;
        surfaceHeight = h;

        // The visible height is always 2 units, and the width follows the aspect ratio. Example:
        // 1080x1920 gives x from -0.5625 to 0.5625.
        glRect.top = 1.0f;
        glRect.bottom = -1.0f;
        glRect.left = -ratio;
        glRect.right = ratio;
        // Must run after glRect is set so the page rects and the reported pixel size match the new
        // surface.
        updateRects();

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // The projection equals glRect, which keeps mapPoint and the page rects in the same
        // coordinates as drawing.
        GLU.gluOrtho2D(gl, glRect.left, glRect.right, glRect.bottom, glRect.top);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        gl.glShadeModel(GL10.GL_SMOOTH);

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_NICEST);
        gl.glEnable(GL10.GL_LINE_SMOOTH);
        // Without a depth test, draw order alone decides what is on top.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        // Culling is off so both faces of a mesh are drawn.
        gl.glDisable(GL10.GL_CULL_FACE);

        callback.onSurfaceCreated();
    }

    /**
     * Callback interface through which the renderer informs its owner of
     * renderer state changes.
     */
    public interface RenderCallback {
        /**
         * Called when the surface for the renderer is created.
         */
        void onSurfaceCreated();

        /**
         * Called when the page size in pixels changes.
         */
        void onPageSizeChanged(int width, int height);

        /**
         * Called before rendering of a frame starts.
         */
        void onDrawFrame();
    }

}
