/*
 * Carries the adapter's quiz, panel and full-screen flags and its quiz array between
 * saveAdapterState and restoreState, and divides a page index by the page step.
 */
package com.taldaro.viewer.main.adapter;

import android.util.SparseBooleanArray;

import com.taldaro.util.MathUtils;
import com.taldaro.viewer.BookConfig;

public class PageAdapterState {
  public boolean             quizSuspended;
  public boolean             panelOpen;
  public boolean             fullScreen;
  public SparseBooleanArray  quizStates;
  public int                 selectedPage;

  public PageAdapterState(boolean quizSuspended,
                          boolean panelOpen,
                          boolean fullScreen,
                          SparseBooleanArray quizStates,
                          int selectedPage) {
    this.quizSuspended = quizSuspended;
    this.panelOpen = panelOpen;
    this.fullScreen = fullScreen;
    this.quizStates = quizStates;
    this.selectedPage = selectedPage;
  }

  /**
   * With step 2 and right to left, gives page/2 + page%2, e.g. page 5 gives 3; left to right gives
   * page/2, here 2. The result goes to clampInt with 0 and totalPages - 1.
   */
  public int toPageIndex(int step, int position) {
    int maxPage = BookConfig.totalPages - 1;
    position = (step != 2) ? 
      		   position : 
      		   (!BookConfig.isLeftToRight) ? 
      		     (position / step) + (position % step) : 
      		   position / step;
    return MathUtils.clampInt(0, position, maxPage);
  }
}
