/*
 * Defines five integer state constants and small event objects. The events are a toggle, a book
 * reference with a position and an optional book, and an index.
 */
package com.belsalin.event;

import androidx.annotation.Nullable;

import com.belsalin.rest.response.dao.Book;

/**
 * 狀態類別
 */
public class Status {
  /**
   * 第一種狀態
   */
  public static final int STATE_1 = 1;

  /**
   * 第二種狀態
   */
  public static final int STATE_2 = 2;

  /**
   * 第三種狀態
   */
  public static final int STATE_3 = 3;

  /**
   * 第四種狀態
   */
  public static final int STATE_4 = 4;

  /**
   * 第五種狀態
   */
  public static final int STATE_5 = 5;

  public static class Toggle {
    public boolean enabled;

    public Toggle(boolean enabled) {
      this.enabled = enabled;
    }
  }

  public static class BookRef {
    public Book book;
    public int position;

    /**
     * Leaves book null. BookDialog uses the two-argument form and passes its mode as the position.
     */
    public BookRef(int position) {
      this.position = position;
    }

    public BookRef(int position, @Nullable Book book) {
      this.position = position;
      this.book = book;
    }
  }

  public static class Index {
    public int index;

    public Index(int index) {
      this.index = index;
    }
  }

  public static class StatusEmpty {
  }
}
