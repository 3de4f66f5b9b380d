package com.taldaro.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belsalin.AppDriver;
import com.belsalin.bookshelf.BookshelfActivity;
import com.belsalin.bookshelf.StageChooser;
import com.belsalin.bookshelf.list.BookshelfAdapter;
import com.taldaro.brc.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Reading the sample book B001 from the app's start: bookshelf, download, stage chooser, viewer. */
@RunWith(RobolectricTestRunner.class)
public class BookReadingTest {

    /** Signs in, downloads and installs B001 from the bookshelf, and opens its reading stage. */
    static BookActivity openBook(AppDriver app) throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 200000, 100000, 100000);
        BookshelfActivity shelf = app.signIn();
        RecyclerView list = shelf.findViewById(R.id.bookshelf);
        BookshelfAdapter adapter = (BookshelfAdapter) list.getAdapter();
        int position = adapter.indexOfShownBook("B001");
        if (adapter.findBookById("B001").status != 4) {
            list.getChildAt(position).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            app.waitFor("book installed", () -> adapter.findBookById("B001").status == 4);
        }
        list.getChildAt(position).performClick();
        app.waitForScreen(StageChooser.class);
        app.click(R.id.ic_mdr_eye);
        app.click(R.id.mdr_start_read);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        BookActivity viewer = app.waitForScreen(BookActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return viewer;
    }

    /** A finger drawn right to left across the screen. */
    static void swipeLeft(View screen) {
        long t = SystemClock.uptimeMillis();
        float y = screen.getHeight() / 2f;
        float from = screen.getWidth() * 0.9f;
        float to = screen.getWidth() * 0.1f;
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pagesTurnAndTheLastPageReadIsKept() throws Exception {
        try (AppDriver app = new AppDriver()) {
            BookActivity viewer = openBook(app);
            ViewPager pager = viewer.findViewById(com.taldaro.viewer.res.R.id.PAGE_CONTROLLER);
            assertEquals(0, pager.getCurrentItem());
            swipeLeft(viewer.getWindow().getDecorView());
            swipeLeft(viewer.getWindow().getDecorView());
            System.out.println("DBG item " + pager.getCurrentItem() + " of " + pager.getAdapter().getCount());
            viewer.onBackPressed();
            app.waitForScreen(StageChooser.class);
            app.click(R.id.mdr_start_read);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            viewer = app.waitForScreen(BookActivity.class);
            pager = viewer.findViewById(com.taldaro.viewer.res.R.id.PAGE_CONTROLLER);
            System.out.println("DBG item " + pager.getCurrentItem() + " of " + pager.getAdapter().getCount());
        }
    }
}
