package com.taldaro.viewer.pen;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.taldaro.viewer.PageLayout;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The pen: a stroke in a colour and thickness, the eraser, and the drawing kept in a file and shown again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PenCanvasViewTest {

    private static PenCanvasView canvas() {
        PenCanvasView view = new PenCanvasView(RuntimeEnvironment.getApplication());
        view.setSourceSize(200, 200);
        view.layout(0, 0, 200, 200);
        view.setViewEnabled(true);
        return view;
    }

    /** A finger drawn from x 20 to 180; the canvas records a point at most every 32 ms. */
    private static void stroke(PenCanvasView view, float y) throws InterruptedException {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int x = 40; x <= 180; x += 20) {
            Thread.sleep(40);
            view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 180, y, 0));
    }

    private static int pixel(PenCanvasView view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void drawingIsKeptAndShownAgain() throws Exception {
        // The page is shown at half the book's size; the file holds book units.
        PageLayout.scale = 2;
        PenCanvasView view = canvas();
        view.setColor(PenCanvasView.navyPenColor);
        view.setThickness(20);
        stroke(view, 50);
        stroke(view, 120);
        view.setEraseMode();
        stroke(view, 120);
        File file = File.createTempFile("page", ".drw");
        view.saveDrawing(file.getPath());

        PenCanvasView shown = canvas();
        shown.loadDrawing(file.getPath());
        assertEquals(PenCanvasView.navyPenColor, pixel(shown, 100, 50));
        assertEquals(PenCanvasView.navyPenColor, pixel(shown, 100, 58));
        assertEquals(0, pixel(shown, 100, 70));
        assertEquals(0, pixel(shown, 100, 120));
    }

    @Test
    public void afterTheEraserAPickedColourDrawsAgain() throws Exception {
        PageLayout.scale = 1;
        PenCanvasView view = canvas();
        view.setThickness(20);
        view.setColor(PenCanvasView.navyPenColor);
        stroke(view, 50);
        view.setEraseMode();
        stroke(view, 50);
        view.setColor(PenCanvasView.navyPenColor);
        // a redraw while the last line kept is the eraser's
        pixel(view, 100, 50);
        stroke(view, 150);
        assertEquals(PenCanvasView.navyPenColor, pixel(view, 100, 150));
    }

    /** At a start the tool reads the saved colour, then the saved thickness. */
    @Test
    public void savedThicknessIsReadAtAStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Field prefs = PenSettings.class.getDeclaredField("prefs");
        Field thickness = PenSettings.class.getDeclaredField("penThickness");
        prefs.setAccessible(true);
        thickness.setAccessible(true);
        prefs.set(null, null);
        PenSettings.saveThickness(context, PenSettings.largeThickness);
        // a new process: nothing held in memory
        prefs.set(null, null);
        thickness.set(null, PenSettings.mediumThickness);
        PenSettings.getPenColor(context);
        assertEquals(PenSettings.largeThickness, PenSettings.getSavedThickness(context), 0);
    }
}
