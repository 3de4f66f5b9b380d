/*
 * Lets the user filter their locally cached bookshelf by keyword as they type. onCreate loads the
 * cached books through BookListUtils.refreshBooks and builds a BookshelfAdapter over them, and
 * each text change refilters the adapter and redraws the list. EventBus handlers keep rows current
 * for deletions, download progress and status changes. A successful stage-complete event sets the
 * book's flag and, for stages 2 and 3, calls PageReadAnalyzer.reportElapsed for the stored user.
 */
package com.belsalin.bookshelf;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;

import com.belsalin.BaseActivity;
import com.belsalin.bookshelf.list.BookshelfAdapter;
import com.belsalin.event.LibraryModels;
import com.belsalin.rest.delivery.MdrDTO;
import com.belsalin.rest.response.dao.Book;
import com.belsalin.rest.response.dao.Level;
import com.belsalin.rest.response.dao.Series;
import com.belsalin.rest.response.dao.User;
import com.taldaro.brc.R;
import com.taldaro.event.Events;
import com.taldaro.viewer.analysis.PageReadAnalyzer;

import java.util.ArrayList;

public class SearchBookActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView resultList;
    private EditText searchInput;

    private ArrayList<Book> allBooks;
    private BookshelfAdapter adapter;

    private void filterBooks(String keyword) {
        // Text events that arrive before the adapter exists are ignored; the filtering itself
        // happens inside the adapter.
        if (adapter != null) {
            adapter.filterBooks(keyword);
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onBookDeleted(LibraryModels.Label bookDeleted) {
        // The event's text carries the bid of the deleted book, which the adapter marks as
        // processing.
        adapter.markBookProcessing(bookDeleted.text);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_book);

        allBooks = BookListUtils.refreshBooks(this, Book.cache(this, false));
        // The adapter is built over the full cached list with Series.ID_ALL and a Level of id -2,
        // and the keyword filter later works within this list.
        adapter = new BookshelfAdapter(SearchBookActivity.this, allBooks, 1, 1, Series.ID_ALL, new Level(-2, "全部"));

        resultList = findViewById(R.id.search_list);
        resultList.addItemDecoration(new BookshelfItemDecoration(this, 1));
        resultList.setItemAnimator(new DefaultItemAnimator());
        resultList.setLayoutManager(new LinearLayoutManager(this));
        resultList.setAdapter(adapter);

        searchInput = findViewById(R.id.search_keyword);
        // The keyboard's search action is consumed so the IME does nothing more with it, since
        // results already update on every keystroke.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                return true;
            }
            return false;
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The list is refiltered after every edit, including deletions down to an empty
                // string.
                filterBooks(s.toString());
            }
        });

        findViewById(R.id.search_back).setOnClickListener(this);
    }

    @Subscribe
    public void onDownloadProgressUpdated(Events.Updates.Download download) {
        adapter.onDownloadEvent(download);
    }

    @Subscribe
    public void onDownloadStatusChanged(Events.Updates.Update update) {
        // The book is reloaded by id before the event is forwarded, as the sample shelf also does.
        adapter.refreshBookById(update.name);
        adapter.onStatusEvent(update);
    }

    @Subscribe
    public void onMdrStageComplete(MdrDTO.StageComplete stageComplete) {
        if (stageComplete.success) {
            // Only stages 2 and 3 are reported, and only when a user is stored; any successful
            // stage still updates the book's flag below.
            if (stageComplete.stage == 2
                    || stageComplete.stage == 3) {
                User user = User.get(this);
                if (user != null) {
                    PageReadAnalyzer.reportElapsed(this, stageComplete.stage, stageComplete.bid, user.id);
                }
            }
            adapter.setBookFlag(stageComplete.bid, stageComplete.stage);
        }
    }

    @Override
    protected String getScreenName() {
        return "Bookshelf Search";
    }
}
