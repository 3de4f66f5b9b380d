/*
 * Builds the filter and sort data for a bookshelf screen from flat lists of Book objects.
 * groupBySeries counts books per ser_idx. buildSeriesList turns those groups into an ordered
 * series strip framed by an all-books entry and an optional expired entry, and buildLevelMap gives
 * each series key a level list headed by a level of id -2. filterBySeries and filterByLevel cut a
 * book list down to the chosen series and level, and sortBooks orders it. The refresh methods copy
 * stored DownloadItem records from DownloadDao onto books with the same bid, changing those books
 * in place.
 */
package com.belsalin.bookshelf;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.belsalin.rest.response.dao.Book;
import com.belsalin.rest.response.dao.Level;
import com.belsalin.rest.response.dao.Series;
import com.taldaro.database.DownloadDao;
import com.taldaro.database.DownloadItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class BookListUtils {
    /**
     * Only a non-empty expired list adds anything: an id -2 head, then one Level per distinct
     * lev_idx in first-seen order, so expired books at levels 4, 4, 7 give [-2, 4, 7].
     */
    public static void addExpiredLevels(SparseArray<ArrayList<Level>> levelsMap, ArrayList<Book> expiredBooks) {
        if (expiredBooks != null && expiredBooks.size() > 0) {
            SparseBooleanArray id = new SparseBooleanArray();
            levelsMap.put(Series.ID_EXPIRED, new ArrayList<>());
            levelsMap.get(Series.ID_EXPIRED).add(new Level(-2, "全部"));

            for (Book book : expiredBooks) {
                if (id.get(book.lev_idx)) {
                    continue;
                }

                id.put(book.lev_idx, true);
                levelsMap.get(Series.ID_EXPIRED).add(new Level(book.lev_idx, book.lev_idx, book.lev_title));
            }
        }
    }

    /**
     * Each series key gets a new list holding one id -2 entry that carries the series' book count,
     * replacing any list already there; the ID_ALL list is added even when seriesMap is empty.
     */
    public static void addSeriesLevels(SparseArray<ArrayList<Level>> levelsMap, SparseArray<Series> seriesMap) {
        for (int i = 0; i < seriesMap.size(); i++) {
            int key = seriesMap.keyAt(i);
            levelsMap.put(key, new ArrayList<>());
            levelsMap.get(key).add(new Level(-2, "全部", seriesMap.get(key).count));
        }

        levelsMap.put(Series.ID_ALL, new ArrayList<>());
        levelsMap.get(Series.ID_ALL).add(new Level(-2, "全部"));
    }

    /**
     * Returns the same instance with the user's download record laid over it; a null book returns
     * null without a DAO lookup, and a book without a record comes back unchanged.
     */
    public static Book refreshBook(Context context, Book book) {
        DownloadItem userDownload = book == null ? null : DownloadDao.getInstance(context).getUserDownload(book.bid);

        if (userDownload != null && book != null) {
            book.set(userDownload);
        }

        return book;
    }

    public static ArrayList<Book> refreshBooks(Context context, ArrayList<Book> books) {
        return refreshBooksFromStore(context, books, false);
    }

    /**
     * Reads the download map once, then applies each record to the book whose bid keys it; the
     * list is changed in place and returned, and null returns null.
     */
    public static ArrayList<Book> refreshBooksFromStore(Context context, ArrayList<Book> books, boolean fromStore) {
        DownloadDao storage = DownloadDao.getInstance(context);
        Map<String, DownloadItem> downloadMap = storage.getDownloadMap();

        if (books != null) {
            for (Book book : books) {
                DownloadItem item = downloadMap.get(book.bid);
                if (item == null) {
                    continue;
                }

                book.set(item);
                // Once a record is applied it is dropped under item.bookId; when that equals the
                // bid, a later book with the same bid finds nothing and is left as is.
                downloadMap.remove(item.bookId);
            }
        }

        return books;
    }

    /**
     * Every book in the list with this bid gets the record; a null record, bid or list changes
     * nothing.
     */
    public static void refreshBookById(Context context, ArrayList<Book> books, String bid) {
        DownloadItem userDownload = DownloadDao.getInstance(context).getUserDownload(bid);

        if (userDownload != null && bid != null && books != null) {
            for (Book b : books) {
                if (bid.equals(b.bid)) {
                    b.set(userDownload);
                }
            }
        }
    }

    /**
     * The level id picks the rule. An id of -2 with ID_ALL or ID_EXPIRED returns the same list
     * object. An id of -2 with any other index keeps books whose ser_idx equals index. An id of -1
     * matches lev_title against the level title. Any other id matches lev_idx. For example, Level
     * id 5 keeps every book with lev_idx 5, whatever its series.
     */
    public static ArrayList<Book> filterByLevel(ArrayList<Book> books, Level level, int index) {
        if (level.id == -2 && (index == Series.ID_ALL || index == Series.ID_EXPIRED)) {
            return books;
        } else {
            ArrayList<Book> filtered = new ArrayList<>();

            for (Book book : books) {
                if (level.id == -2) {
                    if (book.ser_idx == index) {
                        filtered.add(book);
                    }

                    continue;
                }

                switch (level.id) {
                    case -1:
                        if (book.lev_title.equals(level.title)) {
                            filtered.add(book);
                        }
                        break;
                    default:
                        if (book.lev_idx == level.id) {
                            filtered.add(book);
                        }
                }
            }

            return filtered;
        }
    }

    public static ArrayList<Book> filterBySeries(ArrayList<Book> books, int index) {
        ArrayList<Book> filtered = new ArrayList<>();

        for (Book book : books) {
            if (book.ser_idx == index) {
                filtered.add(book);
            }
        }

        return filtered;
    }

    public static int countBooksInLevel(ArrayList<Book> books, int levIndex) {
        int numBooks = 0;
        if (books != null) {
            for (Book book : books) {
                if (book.lev_idx == levIndex) {
                    numBooks++;
                }
            }
        }

        return numBooks;
    }

    /**
     * The ID_ALL entry is created before the null check, so even null books yields a map with it.
     * lev_idx is deduplicated across all series, so a level shared by two series is listed only
     * under the first book's series, counted over all books.
     */
    public static SparseArray<ArrayList<Level>> buildLevelMap(ArrayList<Book> books, ArrayList<Book> expiredBooks) {
        SparseArray<ArrayList<Level>> map = new SparseArray<>();
        SparseArray<Series> series = groupBySeries(books);
        SparseBooleanArray id = new SparseBooleanArray();

        addSeriesLevels(map, series);
        addExpiredLevels(map, expiredBooks);

        if (books == null) {
            return map;
        }

        for (Book book : books) {
            if (id.get(book.lev_idx)) {
                continue;
            }

            id.put(book.lev_idx, true);
            // The get cannot return null, because addSeriesLevels made a list for every ser_idx
            // found in books; the count rescans the whole list once per distinct level.
            map.get(book.ser_idx).add(new Level(book.lev_idx, book.lev_title, BookListUtils.countBooksInLevel(books, book.lev_idx)));
        }

        sortLevels(map);

        return map;
    }

    /**
     * When no series has this id, a new ID_ALL series counting all books (0 for null) is returned;
     * this matters because buildSeriesList omits ID_ALL for null books.
     */
    public static Series findSeries(ArrayList<Book> books, ArrayList<Book> expiredBooks, int seriesId) {
        int count = books == null ? 0 : books.size();
        ArrayList<Series> seriesList = BookListUtils.buildSeriesList(books, expiredBooks);

        Series matched = new Series("全部", Series.ID_ALL, Integer.MIN_VALUE, count, false);

        for (Series series : seriesList) {
            if (series.id == seriesId) {
                matched = series;

                break;
            }
        }

        return matched;
    }

    public static ArrayList<Series> buildSeriesList(ArrayList<Book> books, ArrayList<Book> expiredBooks) {
        ArrayList<Series> seriesList = new ArrayList<>();
        SparseArray<Series> seriesMap = groupBySeries(books);

        if (books != null) {
            seriesList.add(new Series("全部", Series.ID_ALL, Integer.MIN_VALUE, books.size(), false));
        }

        for (int i = 0; i < seriesMap.size(); i++) {
            seriesList.add(seriesMap.get(seriesMap.keyAt(i)));
        }

        if (expiredBooks != null && expiredBooks.size() > 0) {
            Series seriesExpired = new Series("已到期图书", Series.ID_EXPIRED, Integer.MAX_VALUE, expiredBooks.size(), false);
            seriesList.add(seriesExpired);
        }

        // The MIN_VALUE and MAX_VALUE difficulties pin the all and expired entries to the ends.
        // Books of difficulty 2 in series 7 and 5 in series 3 give [all, 7, 3, expired]. The sort
        // is stable, so equal difficulties keep ascending key order.
        Collections.sort(seriesList, (o1, o2) -> o1.difficult == o2.difficult ? 0 : o1.difficult < o2.difficult ? -1 : 1);

        return seriesList;
    }

    /**
     * Each Series takes its title and difficult from the first book seen with that ser_idx, and
     * count ends as the number of its books.
     */
    private static SparseArray<Series> groupBySeries(ArrayList<Book> books) {
        SparseArray<Series> map = new SparseArray<>();

        if (books != null && books.size() > 0) {
            for (Book book : books) {
                Series series = map.get(book.ser_idx);

                if (series == null) {
                    series = new Series(book.ser_title, book.ser_idx, book.difficult, 0, true);
                    map.put(book.ser_idx, series);
                }

                series.count++;
            }
        }

        return map;
    }

    /**
     * Sorts in place. Option 3 orders by difficult, then lev_idx, then title. Option 2 puts the
     * newest latest_time first, with the same tie-breaks. Option 1 orders by title, and any other
     * value keeps the order.
     */
    public static void sortBooks(ArrayList<Book> books, final int sortBy) {
        Collections.sort(books, (rh, lh) -> {
            switch (sortBy) {
                case 3:
                    // Packs difficult and lev_idx into one key: difficulty 2 at level 15 gives
                    // 20015, which sorts before difficulty 3 at level 1 (30001).
                    int rhIdx = rh.difficult * 10000 + rh.lev_idx;
                    int lhIdx = lh.difficult * 10000 + lh.lev_idx;

                    if (rhIdx == lhIdx) {
                        if (rh.difficult == lh.difficult) {
                            return rh.lev_idx == lh.lev_idx ? rh.title.compareTo(lh.title) : rh.lev_idx < lh.lev_idx ? -1 : 1;
                        }

                        return rh.difficult < lh.difficult ? -1 : 1;
                    } else {
                        return rhIdx < lhIdx ? -1 : 1;
                    }
                case 2:
                    if (rh.latest_time == lh.latest_time) {
                        if (rh.difficult == lh.difficult) {
                            return rh.lev_idx == lh.lev_idx ? rh.title.compareTo(lh.title) : rh.lev_idx < lh.lev_idx ? -1 : 1;
                        }

                        return rh.difficult < lh.difficult ? -1 : 1;
                    } else {
                        // Equal times were handled above, so this branch orders by descending
                        // latest_time.
                        return rh.latest_time >= lh.latest_time ? -1 : 1;
                    }
                case 1:
                    return rh.title.compareTo(lh.title);
                default:
                    return 0;
            }
        });
    }

    /**
     * Each list is sorted in place by ascending sortId, and equal sortIds keep their order.
     */
    public static void sortLevels(SparseArray<ArrayList<Level>> levelMap) {
        if (levelMap != null && levelMap.size() > 0) {
            for (int i = 0; i < levelMap.size(); i++) {
                ArrayList<Level> levels = levelMap.get(levelMap.keyAt(i));
                Collections.sort(levels, (o1, o2) -> {
                    if (o1.sortId == o2.sortId) {
                        return 0;
                    } else {
                        return o1.sortId > o2.sortId ? 1 : -1;
                    }
                });
            }
        }
    }
}
