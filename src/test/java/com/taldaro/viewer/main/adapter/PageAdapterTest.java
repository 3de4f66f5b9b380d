/*
 * Sets static BookConfig and PageLayout state and a two-screen PageCache under a landscape
 * configuration, then reads the pager count from PageAdapter and page conversions from its saved
 * PageAdapterState. Because the statics outlive each test, tearDown releases the cache and resets
 * direction and limit.
 */
package com.taldaro.viewer.main.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.cache.PageCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * How far the pager goes: one position per spread up to the last page, or up to the page limit a
 * launch sets, and a saved page brought back inside the book.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class PageAdapterTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Eight pages, numbered 0 to 7 in the counts below.
        BookConfig.totalPages = 8;
        BookConfig.pageLimit = -1;
        BookConfig.orientation = 0;
        PageLayout.setViewSize(768, 1024);
        PageCache.getInstance(context).initScreen(2);
    }

    @After
    public void tearDown() {
        PageCache.getInstance(context).release();
        BookConfig.isLeftToRight = true;
        BookConfig.pageLimit = -1;
    }

    @Test
    public void spreadsCoverEveryPageFromTheFirstSide() {
        BookConfig.isLeftToRight = true;
        // Left to right the spreads are 0-1, 2-3, 4-5 and 6-7: 4 positions.
        assertEquals(4, new PageAdapter(context).getCount());
        // Right to left, page 0 stands alone in the first spread.
        BookConfig.isLeftToRight = false;
        // Right to left the spreads are 0, 1-2, 3-4, 5-6 and 7: 5 positions.
        assertEquals(5, new PageAdapter(context).getCount());
    }

    @Test
    public void aPageLimitStopsThePagerEarly() {
        BookConfig.isLeftToRight = true;
        BookConfig.setPageLimit(4);
        assertEquals(5, BookConfig.getMaxPage());
        // With the last reachable page at 5, spreads 0-1, 2-3 and 4-5 give 3 positions.
        assertEquals(3, new PageAdapter(context).getCount());
    }

    @Test
    public void savedPagesAreKeptInsideTheBook() {
        PageAdapterState state = new PageAdapter(context).saveAdapterState();
        BookConfig.isLeftToRight = true;
        assertEquals(2, state.toPageIndex(2, 5));
        // Values outside the book are brought to its ends: 20 becomes the last page 7 and -3
        // becomes 0.
        assertEquals(7, state.toPageIndex(1, 20));
        assertEquals(0, state.toPageIndex(1, -3));
    }
}
