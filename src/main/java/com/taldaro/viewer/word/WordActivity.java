/*
 * Lists the saved words of the current book in a grid and keeps that list in step with word events
 * from the shared event bus. onCreate starts with an empty adapter, requests the words for
 * BookConfig.bookId and registers for events. A WordDTO.Words event replaces the whole list, while
 * Added, Deleted, Memorize and Forgot events change single entries located by word id. The search
 * button posts the current word list, and because this activity subscribes to that same event
 * type, it finishes itself in response.
 */
package com.taldaro.viewer.word;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;
import com.belsalin.event.WordList;
import com.belsalin.rest.delivery.WordDTO;
import com.belsalin.rest.response.WordsResponse;
import com.belsalin.rest.response.dao.Word;
import com.belsalin.sync.word.WordRequests;
import com.taldaro.device.ScreenUtils;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.R;
import com.taldaro.viewer.word.adapter.WordListAdapter;

import java.util.ArrayList;

/**
 * The word library page listing all saved words
 */
public class WordActivity extends Activity implements View.OnClickListener {

    /**
     * Passed with every request this screen sends. It is taken from the class hash code, so all
     * instances share the same value within a process.
     */
    private static final int busId = WordActivity.class.hashCode();

    private RecyclerView recyclerView;
    private WordListAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word);

        adapter = new WordListAdapter(this, new ArrayList<Word>());

        recyclerView = (RecyclerView) findViewById(R.id.word_list);
        boolean isPortrait = ScreenUtils.isPortrait(this);
        // Two columns in portrait and three in landscape, decided once at creation.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, isPortrait ? 2 : 3);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        findViewById(R.id.word_close).setOnClickListener(this);
        findViewById(R.id.word_search_button).setOnClickListener(this);

        // The result is handled later in onWordLoaded, which replaces the adapter's empty list.
        WordRequests.searchWords(this, busId, BookConfig.bookId);
        EventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.unregister(this);
    }

    @Override
    public void finish() {
        super.finish();

        // Sets the closing animation pair right after finish so it is used in place of the default
        // transition.
        overridePendingTransition(R.anim.finish_enter,
                R.anim.finish_exit);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.word_close) {
            finish();

        } else if (id == R.id.word_search_button || id == R.id.word_search_bar) {
            // The adapter's current list travels with the event. This activity also receives it in
            // onSearchDictionary and closes.
            ArrayList<Word> words = adapter.getWords();
            EventBus.post(new WordList.WordListHolder(words));

        }
    }


    @Subscribe
    public void onWordAdded(WordDTO.Added event) {
        // Only successful additions are shown; the word from the response is appended to the list.
        if (event.success) {
            adapter.addWord(event.response.word);
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onWordDeleted(WordDTO.Deleted event) {
        if (event.success) {
            // A negative index means the word is not in this list, so nothing changes.
            int index = adapter.indexOfWordId(event.wordId);
            if (index >= 0) {
                adapter.removeWord(index);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe
    public void onWordLoaded(WordDTO.Words event) {
        WordsResponse response = event.response;

        // A null response leaves the current list untouched.
        if (response != null) {
            adapter.setWords(response.words);
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onWordMemorized(WordDTO.Memorize event) {
        if (event.success) {
            int index = adapter.indexOfWordId(event.wordId);

            if (index >= 0) {
                // 1 marks the word memorized and 0 marks it forgotten; these are the values
                // WordDetailActivity reads from memory.
                adapter.setWordMemory(index, 1);
            }
        }
    }


    /**
     * Shares its name with the Memorize handler but takes the Forgot event. The bus routes by
     * parameter type, so each handler receives only its own event.
     */
    @Subscribe
    public void onWordMemorized(WordDTO.Forgot event) {
        if (event.success) {
            int index = adapter.indexOfWordId(event.wordId);

            if (index >= 0) {
                adapter.setWordMemory(index, 0);
            }
        }
    }

    /**
     * Closes the list whenever a word-list holder is posted, including the one posted by this
     * activity's own search button.
     */
    @Subscribe
    public void onSearchDictionary(WordList.WordListHolder holder) {
        finish();
    }
}
