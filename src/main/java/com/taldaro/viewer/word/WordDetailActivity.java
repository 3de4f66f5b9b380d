/*
 * Shows one word under two tabs: a dictionary definition in a WebView and example sentences in a
 * list. The actions on offer depend on how the screen was opened. With the searched extra, the
 * word is built from the word and title extras and an add button appears; otherwise a parcelled
 * saved Word is read and delete and memorize controls appear. onCreate shows a loading dialog,
 * sends the dictionary lookup and sentence requests, and registers on the bus. The Find,
 * Sentences, Added and Deleted events then fill the views or close the screen. On short screens
 * some panels are resized so the content fits above the bottom bar.
 */
package com.taldaro.viewer.word;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;
import com.belsalin.AppConfig;
import com.belsalin.dialog.TwoButtonDialog;
import com.belsalin.rest.delivery.DictionaryDTO;
import com.belsalin.rest.delivery.WordDTO;
import com.belsalin.rest.response.DictionaryResponse;
import com.belsalin.rest.response.dao.User;
import com.belsalin.rest.response.dao.Word;
import com.belsalin.rest.response.dao.WordSentence;
import com.belsalin.sync.word.DictionaryApi;
import com.belsalin.sync.word.WordRequests;
import com.taldaro.view.LoadingDialog;
import com.taldaro.device.ScreenUtils;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.R;
import com.taldaro.viewer.word.adapter.SentenceAdapter;

import java.util.ArrayList;

/**
 * Word detail page
 */
public class WordDetailActivity extends Activity implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Values of selectedTab; the definition tab is the one shown first.
     */
    private static final int TAB_DEFINITION = 0;
    private static final int TAB_SENTENCE = 1;
    /**
     * Response code that onWordAdded treats like success, so adding a word that is already saved
     * also closes the screen.
     */
    private static final int DUPLICATE_WORD_CODE = 702;
    private static final int busId = WordDetailActivity.class.hashCode();

    private WebView webView;
    private Word word;
    private TextView titleView;
    /**
     * Local memorized state, flipped at once on each toggle without waiting for the server's
     * reply.
     */
    private Boolean memorized;

    // Word sentences
    private TextView emptyView;
    private View sentenceContainer;
    private RecyclerView sentenceList;

    private ImageView memoryToggle;
    private LoadingDialog progressDialog;

    private int selectedTab = TAB_DEFINITION;
    /**
     * Starts true, so the sentence tab shows the empty view until a successful Sentences event
     * arrives.
     */
    private boolean hasNoSentences = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_detail);

        Intent intent = getIntent();

        boolean isSearchFlag = intent.getBooleanExtra("searched", false);

        // A searched word is not saved yet, so it has no id and no memory bar; only the add bar is
        // offered.
        if (isSearchFlag) {
            word = new Word();
            word.word = getIntent().getStringExtra("word");
            word.title = getIntent().getStringExtra("title");
            findViewById(R.id.word_detail_memory_bar).setVisibility(View.GONE);
            findViewById(R.id.word_detail_add).setVisibility(View.VISIBLE);

            // Height left for content is the visible height minus the navigation bar and the add
            // bar. For example, visible 1000, navigation 100 and bar 150 leave 750. If the minimum
            // content height is 800, the panel is set to 1000 - 100 - header - 150 - 40, which is
            // 590 with a 120 header.
            float boo = ScreenUtils.getVisibleHeight(this)
                    - ScreenUtils.getNavigationBarHeight(this)
                    - (getResources().getDimension(R.dimen.word_detail_add_bar_height));

            if (boo < getResources().getDimension(R.dimen.word_detail_min_content_height)) {
                LinearLayout e = (LinearLayout) findViewById(R.id.word_detail_content);
                e.getLayoutParams().height = ScreenUtils.getVisibleHeight(this) - ScreenUtils.getNavigationBarHeight(this) -
                        (int) getResources().getDimension(R.dimen.word_detail_header_height) - (int) getResources().getDimension(R.dimen.word_detail_add_bar_height) - 40;
                e.requestLayout();
            }
        } else {
            word = getIntent().getParcelableExtra("word");
            findViewById(R.id.word_detail_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.word_detail_memory_bar).setVisibility(View.VISIBLE);

            // Same fitting check as the searched branch, measured against the memory bar instead
            // of the add bar.
            float boo = ScreenUtils.getVisibleHeight(this)
                    - ScreenUtils.getNavigationBarHeight(this)
                    - (getResources().getDimension(R.dimen.word_detail_memory_bar_height));

            if (boo < getResources().getDimension(R.dimen.word_detail_min_content_height)) {
                LinearLayout e = (LinearLayout) findViewById(R.id.word_detail_content);
                e.getLayoutParams().height = ScreenUtils.getVisibleHeight(this) - ScreenUtils.getNavigationBarHeight(this) -
                        (int) getResources().getDimension(R.dimen.word_detail_header_height) - (int) getResources().getDimension(R.dimen.word_detail_memory_bar_height) - 40;
                e.requestLayout();
            }
        }


        titleView = (TextView) findViewById(R.id.word_detail_title);
        // The source line is set only when a title is known; otherwise the layout's own text
        // stays.
        if (word.title != null) {
            titleView.setText(getString(R.string.word_source_title, word.title));
        }

        emptyView = (TextView) findViewById(R.id.word_sentence_empty);
        sentenceContainer = findViewById(R.id.word_sentence_container);
        ((TextView) findViewById(R.id.word_detail_word)).setText(word.word);

        sentenceList = (RecyclerView) findViewById(R.id.word_sentence_list);
        sentenceList.setLayoutManager(new LinearLayoutManager(this));

        webView = (WebView) findViewById(R.id.word_definition);

        memoryToggle = (ImageView) findViewById(R.id.word_detail_memorize);
        // A memory value of 1 means memorized; any other value shows as not memorized.
        memoryToggle.setSelected(word.memory == 1);
        memoryToggle.setOnClickListener(this);
        memorized = word.memory == 1;

        Typeface typeface = ResourcesCompat.getFont(this, R.font.notosanssc_demilight);
        findViewById(R.id.word_detail_delete).setOnClickListener(this);
        findViewById(R.id.word_detail_close).setOnClickListener(this);
        findViewById(R.id.word_detail_add).setOnClickListener(this);

        ((RadioButton) findViewById(R.id.word_tab_definition)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.word_tab_definition)).setTypeface(typeface);
        ((RadioButton) findViewById(R.id.word_tab_sentence)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.word_tab_sentence)).setTypeface(typeface);

        webView = (WebView) findViewById(R.id.word_definition);
        progressDialog = new LoadingDialog(this);

        // The dialog is dismissed in onWordSearched, whatever status the lookup returns.
        progressDialog.show();
        // Both requests carry this class's busId; their results come back through the subscribed
        // handlers below.
        DictionaryApi.findWord(busId, word.word);
        WordRequests.loadSentences(this, busId, word.word);
        EventBus.register(this);

        // On very short screens the whole panel is capped at the visible height minus the
        // navigation bar and 40 more.
        float b =ScreenUtils.getVisibleHeight(this)
                - ScreenUtils.getNavigationBarHeight(this);
        if (b< getResources().getDimension(R.dimen.word_detail_min_height)){
            LinearLayout sentenceList = (LinearLayout) findViewById(R.id.word_detail_panel);
            sentenceList.getLayoutParams().height = ScreenUtils.getVisibleHeight(this)-
                    ScreenUtils.getNavigationBarHeight(this)-40;
            sentenceList.requestLayout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.unregister(this);
    }

    @Subscribe
    public void onSentenceReady(WordDTO.Sentences event) {
        // A failed load changes nothing, so the sentence tab keeps showing the empty view.
        if (event.success) {
            ArrayList<WordSentence> sentences = event.response.wordSentences;

            // A null list counts as empty.
            hasNoSentences = (sentences == null || sentences.size() == 0);
            sentenceList.setAdapter(new SentenceAdapter(this, sentences));

            // Visibility changes here only when the sentence tab is already selected; otherwise
            // onCheckedChanged applies it when the user switches tabs.
            if (selectedTab == TAB_SENTENCE) {
                if (hasNoSentences) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    sentenceContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The first button only dismisses. The second sends the delete request and dismisses, and the
     * screen closes only after a successful Deleted event.
     */
    private void showDeleteDialog() {
        TwoButtonDialog confirm = new TwoButtonDialog(this, word.word, R.string.word_delete_message);
        confirm.setSecondButton(R.string.word_delete_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmDelete(dialog, which);
            }
        });

        confirm.setFirstButton(R.string.word_delete_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        confirm.show();
    }

    private void confirmDelete(DialogInterface dialog, int which) {
        WordRequests.deleteWord(this, busId, word.id);
        dialog.dismiss();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int id = compoundButton.getId();

        if (id == R.id.word_tab_definition) {
            if (isChecked) {
                selectedTab = TAB_DEFINITION;
                sentenceContainer.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

        } else if (id == R.id.word_tab_sentence) {
            if (isChecked) {
                selectedTab = TAB_SENTENCE;
                webView.setVisibility(View.GONE);

                if (hasNoSentences) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    sentenceContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.word_detail_close) {
            finish();

        } else if (id == R.id.word_detail_add) {
            // Sample users get a toast and no request is sent.
            if (!User.isSampleUser(this)) {
                WordRequests.addWord(this, busId, BookConfig.bookId, word.word);
            } else {
                Toast.makeText(this, R.string.sample_user_restricted, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.word_detail_delete) {
            showDeleteDialog();

        } else if (id == R.id.word_detail_memorize) {
            // The icon and flag change immediately; this screen does not handle the Memorize or
            // Forgot result events.
            if (!memorized) {
                WordRequests.memorizeWord(this, busId, word.id);

                memoryToggle.setSelected(true);
                memorized = true;
            } else {
                WordRequests.forgetWord(this, busId, word.id);

                memoryToggle.setSelected(false);
                memorized = false;
            }
        }
    }

    @Subscribe
    public void onWordSearched(DictionaryDTO.Find event) {
        if (progressDialog != null &&
                progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // A detail page loads only for status 200 with a positive response value. The URL is the
        // configured search address followed by the raw word.
        if (event.httpStatus == 200) {
            DictionaryResponse response = event.response;

            if (response != null && response.response > 0) {
                webView.loadUrl(AppConfig.dictionarySearchUrl + word.word);
            }
        }
    }

    @Subscribe
    public void onWordAdded(WordDTO.Added event) {
        // A successful add or the duplicate code closes the screen; any other failure keeps it
        // open.
        if (event.success || event.response.code == DUPLICATE_WORD_CODE) {
            finish();
        }
    }

    @Subscribe
    public void onWordDeleted(WordDTO.Deleted event) {
        // A failed delete keeps the screen open with no message.
        if (event.success) {
            Toast.makeText(this, R.string.word_deleted, Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
