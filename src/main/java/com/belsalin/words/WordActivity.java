/*
 * Loads the saved words through WordRequests behind a LoadingDialog and keeps them in a
 * WordAdapter. Sort buttons call adapter.sortBy, and the radio tabs call adapter.setFilter.
 * Results and later changes arrive as Otto @Subscribe events: each handler changes the adapter,
 * then calls updateCounts so the tab labels and empty view follow. Requests are tagged with
 * REQUEST_CODE. When the access key has to be renewed, a successful renewal repeats the load, and
 * a failed one posts a Flags event that closes this screen through onLogout.
 */
package com.belsalin.words;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;

import com.belsalin.BaseActivity;
import com.belsalin.event.Flags;
import com.belsalin.rest.delivery.AuthDTO;
import com.belsalin.rest.delivery.WordDTO;
import com.belsalin.sync.word.WordRequests;
import com.taldaro.brc.R;
import com.taldaro.device.ScreenUtils;
import com.taldaro.event.EventBus;
import com.taldaro.view.LoadingDialog;

import java.util.ArrayList;

/**
 * The user's saved words ("My words"): sorted by date or alphabet, filtered by memorised state.
 * A word opens its detail screen; deletions and memory changes made there come back as events.
 */
public class WordActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The class hash is fixed for the whole process, so the same code tags the load request and is
     * matched in onAccessKeyRenewed to ignore renewals started by other screens.
     */
    private static final int REQUEST_CODE = WordActivity.class.hashCode();

    private WordAdapter adapter;
    private RadioButton allTab, notMemorizedTab, memorizedTab;
    private View emptyView;
    private ViewGroup root;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_word);

        root = findViewById(R.id.my_word_root);
        emptyView = findViewById(R.id.word_empty);
        adapter = new WordAdapter(this, new ArrayList<>());
        RecyclerView list = findViewById(R.id.word_list);
        // Two columns in portrait and three otherwise; the count is read once, when the activity
        // is created.
        list.setLayoutManager(new GridLayoutManager(this, ScreenUtils.isPortrait(this) ? 2 : 3));
        list.setAdapter(adapter);

        allTab = findViewById(R.id.word_filter_all);
        notMemorizedTab = findViewById(R.id.word_filter_not_memorized);
        memorizedTab = findViewById(R.id.word_filter_memorized);
        allTab.setOnCheckedChangeListener(this);
        notMemorizedTab.setOnCheckedChangeListener(this);
        memorizedTab.setOnCheckedChangeListener(this);

        findViewById(R.id.word_close).setOnClickListener(this);
        findViewById(R.id.word_search_button).setOnClickListener(this);
        findViewById(R.id.word_sort_alphabetical).setOnClickListener(this);
        findViewById(R.id.word_sort_date).setOnClickListener(this);
        // Date sorting is marked as the selected button when the screen opens; nothing here calls
        // sortBy before the first load.
        findViewById(R.id.word_sort_date).setSelected(true);

        loadWords();
    }

    @Override
    protected String getScreenName() {
        return "MyWord";
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so the step_in and slide_out animations replace the default
        // exit transition. Every exit path goes through finish, including the close button and
        // logout.
        overridePendingTransition(R.anim.step_in, R.anim.slide_out);
    }

    private void loadWords() {
        // A new dialog is made for each load. onWordsLoaded, or a failed key renewal, dismisses
        // it.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        WordRequests.loadWords(this, REQUEST_CODE);
    }

    /**
     * Refreshes the counts on the filter tabs and the empty view after any change of the list.
     */
    private void updateCounts() {
        // Counts come from the adapter for each filter separately, so all three tabs show totals
        // whichever tab is active.
        allTab.setText(getString(R.string.word_filter_all, adapter.countByFilter(WordAdapter.FILTER_ALL)));
        notMemorizedTab.setText(getString(R.string.word_filter_not_memorized, adapter.countByFilter(WordAdapter.FILTER_NOT_MEMORIZED)));
        memorizedTab.setText(getString(R.string.word_filter_memorized, adapter.countByFilter(WordAdapter.FILTER_MEMORIZED)));
        // The empty view follows the adapter's item count, which is whatever the adapter reports
        // under its current filter.
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.word_close:
                finish();
                break;
            case R.id.word_sort_alphabetical:
            case R.id.word_sort_date:
                // Both sort buttons share this branch; exactly one of them ends up selected.
                boolean alphabetical = v.getId() == R.id.word_sort_alphabetical;
                findViewById(R.id.word_sort_alphabetical).setSelected(alphabetical);
                findViewById(R.id.word_sort_date).setSelected(!alphabetical);
                adapter.sortBy(alphabetical ? WordAdapter.SORT_ALPHABETICAL : WordAdapter.SORT_BY_DATE);
                break;
            case R.id.word_search_button:
                // The search bar removes itself from the screen when it is dismissed.
                WordSearcher searcher = (WordSearcher) LayoutInflater.from(this).inflate(R.layout.my_word_searcher, root, false);
                // The searcher gets adapter.getAllWords(), not the list shown under the current
                // filter.
                searcher.setWords(adapter.getAllWords());
                root.addView(searcher);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changing tabs also reports the button that was unchecked, with isChecked false.
        // Returning here means only the newly checked tab applies a filter and refreshes the
        // counts.
        if (!isChecked) {
            return;
        }
        switch (buttonView.getId()) {
            case R.id.word_filter_all:
                adapter.setFilter(WordAdapter.FILTER_ALL);
                break;
            case R.id.word_filter_not_memorized:
                adapter.setFilter(WordAdapter.FILTER_NOT_MEMORIZED);
                break;
            case R.id.word_filter_memorized:
                adapter.setFilter(WordAdapter.FILTER_MEMORIZED);
                break;
        }
        updateCounts();
    }

    @Subscribe
    public void onWordsLoaded(WordDTO.Words event) {
        // The dialog is closed whether the load worked or not, and the null check covers a dialog
        // that was never created.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // On failure the adapter keeps its current words, but updateCounts still runs so the tabs
        // and empty view match what is shown.
        if (event.success) {
            adapter.setWords(event.response.words);
            adapter.notifyDataSetChanged();
        }
        updateCounts();
    }

    /**
     * A word added from a searched word's detail screen.
     */
    @Subscribe
    public void onWordAdded(WordDTO.Added event) {
        if (event.success && event.response.word != null) {
            adapter.addWord(event.response.word);
            // Resorting after the add puts the new word in its place under the current sort rather
            // than leaving it where addWord put it.
            adapter.resort();
            adapter.notifyDataSetChanged();
            updateCounts();
        }
    }

    @Subscribe
    public void onWordDeleted(WordDTO.Deleted event) {
        if (event.success) {
            // Under the memory filters the shown list is a copy, so the word leaves both lists.
            adapter.removeFilteredWord(event.wordId);
            adapter.removeWordById(event.wordId);
            updateCounts();
        }
    }

    @Subscribe
    public void onWordMemorized(WordDTO.Memorize event) {
        if (event.success) {
            // A memorised word gets memory 1 and a forgotten one gets memory 0, the same values
            // Word carries. Counts are refreshed because the word moves between the two memory
            // tabs.
            adapter.updateMemory(event.wordId, 1);
            updateCounts();
        }
    }

    @Subscribe
    public void onWordForgot(WordDTO.Forgot event) {
        if (event.success) {
            adapter.updateMemory(event.wordId, 0);
            updateCounts();
        }
    }

    @Subscribe
    public void onAccessKeyRenewed(AuthDTO.AccessKeyRenewed event) {
        if (event.requestCode != REQUEST_CODE) {
            return;
        }
        if (event.success) {
            // The load is repeated with the same REQUEST_CODE. The dialog from loadWords is still
            // showing, and onWordsLoaded will dismiss it.
            WordRequests.loadWords(this, REQUEST_CODE);
        } else {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // A failed renewal posts a Flags event. This activity receives it in onLogout and
            // finishes, as do other subscribers to Flags.
            EventBus.post(new Flags(true, true));
        }
    }

    @Subscribe
    public void onLogout(Flags event) {
        // Any Flags event ends the screen, whatever its values.
        finish();
    }
}
