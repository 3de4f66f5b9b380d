/*
 * RecyclerView adapter for a bookshelf that keeps three lists: allBooks as loaded, expiredBooks as
 * the second list given to setBooks, and shownBooks, the rows actually displayed. applySeries
 * picks one of the two source lists by series id and narrows it by level through BookListUtils,
 * and applySort orders the result; setBooks and restoreState run both, in that order. Status,
 * download and stage changes update a Book in place and call notifyItemChanged with a payload. The
 * payload bind hands that payload to BookViewHolder for a partial refresh instead of a full
 * rebind.
 */
package com.belsalin.bookshelf.list;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.bookshelf.BookListUtils;
import com.belsalin.bookshelf.viewholders.BookViewHolder;
import com.belsalin.bookshelf.viewholders.CoverViewHolder;
import com.belsalin.bookshelf.viewholders.DetailViewHolder;
import com.belsalin.event.LibraryModels;
import com.belsalin.rest.response.dao.Book;
import com.belsalin.rest.response.dao.Level;
import com.belsalin.rest.response.dao.Series;
import com.taldaro.brc.R;
import com.taldaro.event.Events;

import java.util.ArrayList;
import java.util.List;

public class BookshelfAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;

    private int   viewType;
    /**
     * Set while the expired list is shown and passed to each holder on bind.
     */
    private boolean showingExpired;

    /**
     * Rows on screen; in this class, indexes in this list are the adapter positions.
     */
    private ArrayList<Book> shownBooks;
    private ArrayList<Book> allBooks;

    private ArrayList<Book> expiredBooks;

    private int     sortType;
    private int     seriesId;
    private Level   level;


    /**
     * Leaves sortType, seriesId and level at their defaults. With level null, setBooks stores the
     * lists without filtering or sorting them.
     */
    public BookshelfAdapter(Context context, int viewType) {
        this.context    = context;
        this.inflater   = LayoutInflater.from(context);
        this.viewType   = viewType;
    }
    public BookshelfAdapter(Context context, int viewType, int sortType, int seriesId, Level level){
        this.context    = context;
        this.inflater   = LayoutInflater.from(context);

        this.viewType   = viewType;

        this.sortType   = sortType;
        this.seriesId   = seriesId;
        this.level      = level;

        this.showingExpired = false;
    }
    public BookshelfAdapter(Context context, ArrayList<Book> books, int viewType, int sortType, int seriesId, Level level){
        this.context    = context;
        this.inflater   = LayoutInflater.from(context);
        // Both fields start as the same list reference before applySeries replaces shownBooks with
        // the filtered result.
        this.shownBooks = books;
        this.allBooks = books;

        this.viewType   = viewType;

        this.sortType   = sortType;
        this.seriesId   = seriesId;
        this.level      = level;

        this.showingExpired = false;

        applySeries(seriesId, level);
        applySort(sortType);
    }

    public void    markBookProcessing(String bid) {
        int position = indexOfShownBook(bid);

        if (position >= 0 && getBookAt(position) != null) {
            String bookId = bid;

            onStatusEvent(new Events.Updates.Update(bookId, 7));
        }
    }

    /**
     * Returns null only when no list is set; otherwise it reads the shown list at position.
     */
    public Book    getShownBook(int position) {
        if (shownBooks != null) {
            if (shownBooks.size() >= position) {
                return shownBooks.get(position);
            }
        }

        return null;
    }


    /**
     * Matches ignoring case over every loaded book, shown or not, unlike the exact matches in
     * indexOfShownBook and indexOfAllBook. A null id or an empty list gives null.
     */
    public Book findBookById (String bid) {
        if (allBooks != null && allBooks.size() > 0 && bid != null) {
            for (int i=0; i<allBooks.size(); i++) {
                if (bid.equalsIgnoreCase(allBooks.get(i).bid)) {
                    return allBooks.get (i);
                }
            }
        }

        return null;
    }

    public ArrayList<Book> getAllBooks () {
        return allBooks;
    }

    public Book getBookAt (int position) {
        return shownBooks.get(position);
    }
    /**
     * The series and level lookups below are built from both source lists, so the current filter
     * and sort do not affect them.
     */
    public SparseArray<ArrayList<Level>> getBooksBySeries() {
        return BookListUtils.buildLevelMap(allBooks, expiredBooks);
    }
    /**
     * Exact, case-sensitive id match; returns -1 for a null id, a null list or no match.
     */
    public int indexOfShownBook (String id) {
        if (shownBooks != null) {
            int size = shownBooks.size();
            for (int i=0; i<size; i++) {
                if(id != null && id.equals(shownBooks.get(i).bid)) {
                    return i;
                }
            }
        }

        return -1;
    }
    public int indexOfAllBook (String id) {
        if (allBooks != null) {
            int size = allBooks.size();
            for (int i=0; i<size; i++) {
                if(id != null && id.equals(allBooks.get(i).bid)) {
                    return i;
                }
            }
        }

        return -1;
    }
    public Series   getSeries (int seriesId) {
        return BookListUtils.findSeries(allBooks, expiredBooks, seriesId);
    }
    public ArrayList<Series> getSeriesList() {
        return BookListUtils.buildSeriesList(allBooks, expiredBooks);
    }
    public boolean  isEmpty () {
        return shownBooks == null || shownBooks.size() == 0;
    }


    /**
     * Removes the book and reinserts it at 0, so the books above it shift down by one: moving
     * position 3 puts the former rows 0 to 2 at 1 to 3. notifyDataSetChanged then rebinds every
     * row.
     */
    public void    moveBookToTop(String bookId) {
        int position = indexOfShownBook(bookId);

        if (position >= 0) {
            shownBooks.add(0, shownBooks.remove(position));

            notifyItemMoved(position, 0);
            notifyDataSetChanged();
        }
    }
    public void    refreshBookById(String key) {
        BookListUtils.refreshBookById(context, shownBooks, key);
    }
    /**
     * Changes the list without notifying, so the caller must report the removal to the
     * RecyclerView.
     */
    public void    removeBookAt(int index) {
        shownBooks.remove(index);
    }


    /**
     * Replaces shownBooks with a new list of the loaded books whose title, series title or level
     * title contains keyword, ignoring case; a null field counts as no match. For example, keyword
     * "Cat" matches a book titled "The cat", and an empty keyword keeps every book with at least
     * one non-null title. The search runs over allBooks whatever the current series is. keyword
     * must not be null when books are loaded, and no notify call is made.
     */
    public void    filterBooks(String keyword) {
        this.shownBooks = new ArrayList<>();

        if (allBooks != null) {
            keyword = keyword.toLowerCase();

            for (Book book : this.allBooks) {
                if ((book.title == null || !book.title.toLowerCase().contains(keyword)) &&
                        (book.ser_title == null || !book.ser_title.toLowerCase().contains(keyword))&&
                        (book.lev_title == null || !book.lev_title.toLowerCase().contains(keyword))) {
                    continue;
                }

                shownBooks.add(book);
            }
        }
    }
    public void     setBooks(ArrayList<Book> books, ArrayList<Book> recent) {
        // shownBooks and allBooks start as one reference. The series filter and sort run only once
        // a level is set, which the longer constructors and restoreState can provide.
        this.shownBooks     = books;
        this.allBooks       = books;
        this.expiredBooks   = recent;

        if (level != null) {
            applySeries(seriesId, level);
            applySort(sortType);
        }
    }
    /**
     * Only books in the shown list are updated, and the row is not redrawn here.
     */
    public void     updateLatestTime(String key, long time) {
        int index = indexOfShownBook(key);

        if (index >= 0) {
            shownBooks.get(index).latest_time = time;
        }
    }


    /**
     * Copies the saved lists and settings as mapped below and clears the expired flag. It then
     * reapplies the saved series first and the saved sort second.
     */
    public void     restoreState (LibraryModels.LibraryState state) {
        this.shownBooks   = state.books;
        this.allBooks     = state.books;
        this.expiredBooks = state.recentBooks;

        this.viewType     = state.count;

        this.sortType     = state.position;
        this.seriesId     = state.page;
        this.level        = state.level;

        this.showingExpired = false;

        applySeries(state.page, state.level);
        applySort(state.position);

    }
    /**
     * Series.ID_EXPIRED shows expiredBooks and any other id shows allBooks; the result is then
     * filtered by level and sorted with the stored sortType. The seriesId and level arguments are
     * not saved to the fields, so a later setBooks reapplies the stored ones.
     */
    public void     applySeries (int seriesId, Level level) {
        if (Series.ID_EXPIRED == seriesId) {
            this.shownBooks     = expiredBooks;
            this.showingExpired = true;
        }
        else {
            this.shownBooks     = allBooks;
            this.showingExpired = false;
        }

        this.shownBooks = BookListUtils.filterByLevel(shownBooks, level, seriesId);

        BookListUtils.sortBooks(shownBooks, sortType);
    }
    /**
     * Stores the sort so later setBooks and applySeries calls keep it, then sorts the shown list
     * if there is one.
     */
    public void     applySort(int sort) {
        this.sortType = sort;

        if (this.shownBooks != null) {
            BookListUtils.sortBooks(shownBooks, this.sortType);
        }
    }
    public void     setViewType(int viewType) {
        this.viewType = viewType;
    }


    /**
     * A shown book gets its downloaded size and a payload redraw. A loaded book that is filtered
     * out only has its field updated, so the value is there when it is shown again.
     */
    public void onDownloadEvent(Events.Updates.Download event) {
        int index = indexOfShownBook(event.id);

        if (index >= 0) {
            Book book = getShownBook(index);

            if (book != null) {
                book.downloaded = event.size;

                BookshelfAdapter.this.notifyItemChanged(index,event);
            }
        }
        else {
            int i = indexOfAllBook(event.id);

            if (i >= 0 && allBooks.get(i) != null) {
                allBooks.get(i).downloaded = event.size;
            }
        }
    }
    /**
     * Same as onDownloadEvent, with event.name as the book id and event.version stored as status.
     */
    public void onStatusEvent(Events.Updates.Update event) {
        int index = indexOfShownBook(event.name);

        if (index >= 0) {
            Book book = getShownBook(index);

            if (book != null) {
                book.status = event.version;

                BookshelfAdapter.this.notifyItemChanged(index,event);
            }
        }
        else {
            int i = indexOfAllBook(event.name);

            if (i >= 0 && allBooks.get(i) != null) {
                allBooks.get(i).status = event.version;
            }
        }
    }


    @Override
    public int getItemCount() {
        if(shownBooks == null) {
            return 0;
        }

        return shownBooks.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Every row has the same type, taken from the field set by the constructor, setViewType or
        // restoreState.
        return this.viewType;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof DetailViewHolder) {
            ((DetailViewHolder) holder).bind(getShownBook(position), this.showingExpired);
        }
        else if(holder instanceof CoverViewHolder) {
            ((CoverViewHolder) holder).bind(getShownBook(position), this.showingExpired);

        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // No payload means a full bind through the two-argument method, which also reaches a
        // subclass override. Otherwise each payload is routed by type to its BookViewHolder
        // handler. Payloads of other types, and holders that are not BookViewHolder, are ignored.
        if (payloads == null || payloads.size() == 0) {
            onBindViewHolder(holder, position);
        }
        else {
            for (Object object : payloads) {
                if (object instanceof Events.Updates.Update && (holder instanceof BookViewHolder)) {
                    ((BookViewHolder) holder).onStatusEvent((Events.Updates.Update) object);
                }
                else if (object instanceof Events.Updates.Download && (holder instanceof BookViewHolder)) {
                    ((BookViewHolder) holder).onProgressEvent((Events.Updates.Download) object);
                }
                else if (object instanceof FlagChange && (holder instanceof BookViewHolder)) {
                    ((BookViewHolder) holder).onStageEvent((FlagChange) object);
                }
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 2 builds a cover holder on the grid layout; every other type builds a detail holder
        // on the list layout.
        switch (viewType) {
            case 2:
                return new CoverViewHolder(context, inflater.inflate(R.layout.bookshelf_grid_item, parent, false));
            default:
                return new DetailViewHolder(context, inflater.inflate(R.layout.bookshelf_list_item, parent, false));
        }
    }


    /**
     * Payload that setBookFlag sends with notifyItemChanged; the payload bind passes it to
     * BookViewHolder.onStageEvent.
     */
    public static class FlagChange {
        public String bookId;
        public int value;

        public FlagChange(String bookId, int value) {
            this.bookId = bookId;
            this.value = value;
        }
    }

    /**
     * Only a shown book is changed. A value from 1 to 5 sets the matching field to 1, so 3 sets
     * s3c. Any other value changes no field, but the FlagChange payload is still sent.
     */
    public void setBookFlag(String bookId, int value) {
        int index = indexOfShownBook(bookId);
        Book book;

        if (index >= 0 && (book = getShownBook(index)) != null) {
            // value selects the stage (1 to 5) to mark as completed
            switch (value) {
                case 1: {
                    book.s1c = 1;
                } break;
                case 2: {
                    book.s2c = 1;
                } break;
                case 3: {
                    book.s3c = 1;
                } break;
                case 4: {
                    book.s4c = 1;
                } break;
                case 5: {
                    book.s5c = 1;
                } break;
            }

            notifyItemChanged(index, new FlagChange(bookId, value));
        }
    }

}
