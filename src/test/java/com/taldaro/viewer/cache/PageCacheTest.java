/*
 * Sets the static book direction, orientation and view size, then drives the shared PageCache
 * singleton to a page and asks which pages it shows. Because the singleton and BookConfig are
 * static, tearDown releases the cache and restores left-to-right after every test.
 */
package com.taldaro.viewer.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.PageLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Which pages the viewer shows together: one page a screen in portrait, two-page spreads in
 * landscape, paired from the left or from the right as the book's first page says.
 */
@RunWith(RobolectricTestRunner.class)
public class PageCacheTest {

    private PageCache open(int page, boolean leftToRight) {
        BookConfig.isLeftToRight = leftToRight;
        BookConfig.orientation = 0;
        PageLayout.setViewSize(768, 1024);
        PageCache cache = PageCache.getInstance(RuntimeEnvironment.getApplication());
        // Every test asks for a two-page step. The portrait test shows that the screen's
        // orientation overrides it.
        cache.initScreen(2);
        cache.setCurrentPage(page);
        return cache;
    }

    @After
    public void tearDown() {
        PageCache.getInstance(RuntimeEnvironment.getApplication()).release();
        BookConfig.isLeftToRight = true;
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void landscapeSpreadsPairPagesFromTheBooksFirstSide() {
        PageCache cache = open(5, true);
        assertTrue(cache.isDoubleSpread());
        // Left to right, page 5 is aligned down to 4, and the spread shows 4 and 5.
        assertEquals(4, cache.getAlignedCurrent());
        assertTrue(cache.isShownPage(4));
        assertTrue(cache.isShownPage(5));
        assertFalse(cache.isShownPage(6));
        // getInstance returns the same instance, so it is released before being reopened with the
        // other direction.
        cache.release();

        cache = open(5, false);
        // With leftToRight false, page 5 stays at 5 and pairs with 6, so the pairing starts from
        // the other side.
        assertEquals(5, cache.getAlignedCurrent());
        assertTrue(cache.isShownPage(6));
        assertFalse(cache.isShownPage(4));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void portraitShowsOnePageWhateverStepIsAsked() {
        PageCache cache = open(5, true);
        assertEquals(1, cache.getPageStep());
        assertTrue(cache.isShownPage(5));
        assertFalse(cache.isShownPage(4));
    }
}
