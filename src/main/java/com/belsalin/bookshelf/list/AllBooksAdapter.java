/*
 * Shows the full book list behind a banner row. Adapter position 0 is a button banner and every
 * later position is a book, so positions and list indexes differ by one. BookshelfAdapter does the
 * filtering, sorting and binding, while this class overrides the lookups and event handlers to
 * translate between the two numbering schemes. setAllBooks must be called to fill both the base
 * lists and the local banBooks reference, which sets the item count.
 */
package com.belsalin.bookshelf.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.bookshelf.viewholders.ButtonViewHolder;
import com.belsalin.bookshelf.viewholders.DetailViewHolder;
import com.belsalin.rest.response.dao.Book;
import com.belsalin.rest.response.dao.Level;
import com.belsalin.rest.response.dao.Series;
import com.taldaro.brc.R;
import com.taldaro.event.EventBus;
import com.taldaro.event.Events;

import java.util.ArrayList;

public class AllBooksAdapter extends BookshelfAdapter {
    /**
     * The base class keeps its context and inflater private, so this class holds its own copies
     * for creating its two holder types.
     */
    private Context        context2;
    private LayoutInflater inflater2;

    /**
     * Same list reference that setAllBooks passes to the base class as allBooks; it sets the item
     * count and answers indexOfShownBook.
     */
    private ArrayList<Book> banBooks;


    public AllBooksAdapter(Context context) {
        // Starts with the sample view type, sort 1, the all-books series and a non-null level, so
        // setBooks always runs the base series filter and sort.
        super(context, VIEWTYPE_SAMPLE, 1,
                                                        Series.ID_ALL,
                                                        new Level(-2, "\u5168\u90e8"));
        this.context2   = context;
        this.inflater2  = LayoutInflater.from(context2);
    }


    @Override
    public void    markBookProcessing(String bookId) {
        // position is already an adapter position from the override below, so it is shifted back
        // before reading the book.
        int position = indexOfShownBook(bookId);

        if (position >= 0 && getBookAt(toDataIndex(position)) != null) {
            String bid = bookId;

            onStatusEvent(new Events.Updates.Update(bid, 7));
        }
    }


    @Override
    public int indexOfShownBook (String id) {
        // Returns an adapter position, not a list index: a book at index 2 comes back as 3. No
        // match, a null id or no list gives -1.
        if (this.banBooks != null) {
            int size = this.banBooks.size();
            for (int i = 0; i < size; i++) {
                if (id != null && id.equals(this.banBooks.get(i).bid)) {
                    return toAdapterPosition(i);
                }
            }
        }

        return -1;
    }


    @Override
    public void onDownloadEvent (Events.Updates.Download event) {
        // index is an adapter position: it goes to notifyItemChanged unchanged and is shifted down
        // to read the data list.
        int index = indexOfShownBook(event.id);

        if (index >= 0) {
            Book book = getShownBook(toDataIndex(index));

            if (book != null) {
                book.downloaded = event.size;

                notifyItemChanged(index, event);
            }
        }
        else {
            // After setAllBooks, allBooks and banBooks are the same list, so the index from the
            // base search is valid here. The change is stored without a redraw.
            int i = indexOfAllBook(event.id);

            if (i >= 0 && this.banBooks.get(i) != null) {
                this.banBooks.get(i).downloaded = event.size;
            }
        }
    }
    @Override
    public void onStatusEvent (Events.Updates.Update event) {
        // Same flow as onDownloadEvent, with event.name as the book id and event.version written
        // to status.
        int index = indexOfShownBook(event.name);

        if (index >= 0) {
            Book book = getShownBook(toDataIndex(index));

            if (book != null) {
                book.status = event.version;

                notifyItemChanged(index,event);
            }
        }
        else {
            int i = indexOfAllBook(event.name);

            if (i >= 0 && this.banBooks.get(i) != null) {
                this.banBooks.get(i).status = event.version;
            }
        }
    }

    // adapter position 0 is the banner, so book indexes are shifted by one
    private int toDataIndex (int position) {
        return position - 1;
    }
    private int toAdapterPosition (int index) {
        return index + 1;
    }

    public void    resumeDownloads() {
        // Posts one InvalidName event on the shared EventBus for each book whose status is 2 or 3.
        // A null or empty list posts nothing.
        if (banBooks != null && banBooks.size() > 0) {
            for (Book book : this.banBooks) {
                if (book.status == 3 || book.status == 2) {
                    EventBus.post(new Events.Errors.InvalidName(book.bid));
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only row 0 is the banner; every other row uses the base view type, which the constructor
        // set to the sample type.
        return (position == 0) ? VIEWTYPE_BANNER : super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // One extra row for the banner, which is present even with no books. Five books give 6
        // rows, with rows 1 to 5 showing indexes 0 to 4.
        return (banBooks != null) ? banBooks.size() + 1 : 1;
    }

    public void setAllBooks(ArrayList<Book> books) {
        // setBooks runs first so the base lists are filtered and sorted before banBooks takes the
        // same reference.
        this.setBooks(books, null);

        this.banBooks = books;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ButtonViewHolder) {
            ((ButtonViewHolder) holder).setupClick();
        }
        else {
            // The base bind reads books by list index, so the adapter position is shifted down.
            // The base payload bind also calls back into this method when it has no payloads, so
            // the shift applies there too.
            super.onBindViewHolder(holder, toDataIndex(position));
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The banner type gets the button layout; any other type gets a detail holder on the
        // sample layout, so the base grid layout is never used here.
        switch (viewType) {
            case VIEWTYPE_BANNER:
                return new ButtonViewHolder(context2, inflater2.inflate(R.layout.bookshelf_banner_item, parent, false));
            default:
                return new DetailViewHolder(context2, inflater2.inflate(R.layout.bookshelf_list_sample_item, parent, false));
        }
    }

    private static final int VIEWTYPE_BANNER    = 3;
    private static final int VIEWTYPE_SAMPLE    = 4;
}
