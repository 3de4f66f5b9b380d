/*
 * Holds one page's bitmap and draws it as a GL ES 1.0 texture. Setters called from the view store
 * the bitmap, rect and fold under the object's lock. onDrawFrame, on the GL thread, uploads a
 * changed bitmap before drawing. The page is drawn as up to two quads: the flat part and, when
 * folded, its mirrored back. resetTexture must be called after a new GL surface so that the next
 * frame uploads the bitmap again.
 */
package com.taldaro.viewer.main.curl;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One page drawn by CurlRenderer: its bitmap as a texture over a rect in OpenGL coordinates. When
 * a fold line is set, the part of the page right of it is turned over onto the left of it and
 * drawn shaded, as the back of the page.
 */
public class CurlPageMesh {
    private RectF rect = new RectF();
    /**
     * NaN means flat; any other value is clamped to the rect when drawn.
     */
    private float fold = Float.NaN;
    private Bitmap bitmap;
    private boolean textureDirty;
    /**
     * Holds one GL texture name; null until the first upload or after resetTexture.
     */
    private int[] texture;
    /**
     * Eight floats (four two-dimensional vertices) in a direct, native-order buffer, as GL array
     * pointers need.
     */
    private final FloatBuffer vertices = buffer();
    private final FloatBuffer texCoords = buffer();

    private static FloatBuffer buffer() {
        return ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Smallest power of two not below n: 300 gives 512, and 512 stays 512.
     */
    private static int powerOfTwo(int n) {
        int p = 1;
        while (p < n) {
            p <<= 1;
        }
        return p;
    }

    /**
     * The bitmap is copied (scaled to power-of-two sides, as GL ES 1.0 textures need), so the
     * caller may recycle it. A null or recycled bitmap leaves the page as it is.
     */
    public synchronized void setBitmap(Bitmap source) {
        if (source == null || source.isRecycled()) {
            return;
        }
        bitmap = Bitmap.createScaledBitmap(source, powerOfTwo(source.getWidth()), powerOfTwo(source.getHeight()), true);
        // When the source already has power-of-two sides, scaling can hand back the source itself;
        // the copy keeps the mesh from holding the caller's bitmap.
        if (bitmap == source) {
            bitmap = source.copy(source.getConfig(), false);
        }
        textureDirty = true;
    }

    public synchronized void setRect(RectF rect) {
        this.rect.set(rect);
    }

    /**
     * @param fold x of the fold line in OpenGL coordinates, or NaN for a flat page
     */
    public synchronized void setFold(float fold) {
        this.fold = fold;
    }

    /**
     * Textures belong to the GL context; a new surface needs them uploaded again.
     */
    public synchronized void resetTexture() {
        texture = null;
        textureDirty = bitmap != null;
    }

    public synchronized void onDrawFrame(GL10 gl) {
        if (textureDirty) {
            // The texture name is generated once and reused for later bitmaps.
            if (texture == null) {
                texture = new int[1];
                gl.glGenTextures(1, texture, 0);
            }
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            textureDirty = false;
        }
        // Before any bitmap has arrived, or with an empty rect, nothing is drawn.
        if (texture == null || rect.width() == 0) {
            return;
        }

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // Example: with rect -1..1 and fold 0.5, foldX is 0.5 and foldU is 0.75. The right quarter
        // of the bitmap is then drawn mirrored over 0..0.5, after the flat part, so it lies on
        // top.
        float foldX = Float.isNaN(fold) ? rect.right : Math.max(rect.left, Math.min(fold, rect.right));
        float foldU = (foldX - rect.left) / rect.width();
        // The flat part, left of the fold. Texture v runs from the top of the bitmap (0) down.
        drawQuad(gl, rect.left, 0f, foldX, foldU, 1f);
        if (foldX < rect.right) {
            // The turned part, mirrored about the fold and shaded as the back of the page.
            drawQuad(gl, 2 * foldX - rect.right, 1f, foldX, foldU, 0.8f);
        }

        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    private void drawQuad(GL10 gl, float x0, float u0, float x1, float u1, float shade) {
        vertices.position(0);
        vertices.put(new float[]{x0, rect.top, x0, rect.bottom, x1, rect.top, x1, rect.bottom});
        vertices.position(0);
        texCoords.position(0);
        texCoords.put(new float[]{u0, 0f, u0, 1f, u1, 0f, u1, 1f});
        texCoords.position(0);
        // The colour tints the texture; it is reset to white afterwards so that other drawing is
        // not shaded.
        gl.glColor4f(shade, shade, shade, 1f);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glColor4f(1f, 1f, 1f, 1f);
    }
}
