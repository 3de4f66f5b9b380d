/*
 * Collects plain public-field data holders for library values. These cover progress by name and
 * time, index and position numbers, a series with an optional level, labels with counts, and
 * overall library state.
 */
package com.belsalin.event;

import com.belsalin.rest.response.dao.Book;
import com.belsalin.rest.response.dao.Level;
import com.belsalin.rest.response.dao.Series;

import java.util.ArrayList;

public class LibraryModels {
  public static class Progress {
    public String name;
    public long time;

    public Progress(String name, long time) {
      this.name = name;
      this.time = time;
    }
  }

  public static class Index {
    public int index;

    public Index(int index) {
      this.index = index;
    }
  }

  /**
   * Same shape as Index, but kept as a separate type.
   */
  public static class Position {
    public int index;

    public Position(int index) {
      this.index = index;
    }
  }

  public static class SeriesLevel {
    public Series series;
    public Level level;

    /**
     * Leaves level null.
     */
    public SeriesLevel(Series series) {
      this.series = series;
    }

    public SeriesLevel(Series series, Level level) {
      this.series = series;
      this.level = level;
    }
  }

  public static class Label {
    public String text;
    public int count;

    /**
     * Constructor
     */
    public Label(String text, int count) {
      this.text = text;
      this.count = count;
    }
  }

  public static class EmptyMarker {
  }

  public static class Placeholder {
  }

  /**
   * Has no constructor, so the lists start null, the numbers at zero and the flags at false until
   * a caller fills them.
   */
  public static class LibraryState {
    public ArrayList<Book> recentBooks;
    public ArrayList<Book> books;

    public int count;

    public boolean enabled;
    public boolean complete;

    public Level level;

    public long timestamp;
    public int page;
    public int position;
  }
}
