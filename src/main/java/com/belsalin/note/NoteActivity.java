/*
 * Shows one book's note screen: a header with the book's details and study-stage icons, and three
 * tabs listing keywords, the user's saved words and the user's recorded sentences. onCreate reads
 * the book id, and optionally a Book, from the intent and binds what it has. requestNotes then
 * sends a book-detail request and a book-words request together under one request code. Results
 * arrive as bus events in the @Subscribe methods, and two ready flags close the loading dialog
 * only once both have answered. currentView tracks the single visible tab view, so each tab switch
 * can hide it before showing the next.
 */
package com.belsalin.note;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;

import com.belsalin.BaseActivity;
import com.belsalin.bookshelf.BookshelfPrefs;
import com.belsalin.event.Flags;
import com.belsalin.rest.delivery.AuthDTO;
import com.belsalin.rest.delivery.BookDTO;
import com.belsalin.rest.delivery.WordDTO;
import com.belsalin.rest.response.dao.Book;
import com.belsalin.rest.response.dao.Keyword;
import com.belsalin.rest.response.dao.Sentence;
import com.belsalin.rest.response.dao.Study;
import com.belsalin.rest.response.dao.User;
import com.belsalin.rest.response.dao.Word;
import com.belsalin.sync.word.BookApi;
import com.belsalin.sync.word.WordRequests;
import com.belsalin.util2.MdrProgress;
import com.taldaro.view.LoadingDialog;
import com.belsalin.words.WordAdapter;
import com.taldaro.brc.R;
import com.taldaro.device.ScreenUtils;
import com.taldaro.event.EventBus;
import com.taldaro.wrapper.Baskia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class NoteActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Passed with both requests and checked in onAccessKeyRenewed, so only renewals started by
     * this screen re-run them.
     */
    private static final int REQUEST_CODE = NoteActivity.class.hashCode();
    /**
     * Longest user name kept in the tab labels; see truncateName for how longer names are cut.
     */
    private static final int MAX_NAME_LENGTH = 6;

    private String bookId;
    private SentenceAdapter sentencesAdapter;
    private Book book;
    /**
     * Set by bindBook; once true, the detail response's book and study are no longer bound to the
     * header.
     */
    private boolean bookLoaded;
    /**
     * Each flag is cleared in requestNotes and set by its response handler; whichever response
     * arrives second dismisses the loading dialog.
     */
    private boolean wordsReady;
    private boolean bookDetailReady;
    /**
     * Set by the show methods from each response; a true value makes its tab show the matching
     * empty view instead of the list.
     */
    private boolean wordsEmpty, sentencesEmpty, keywordsEmpty;
    private LoadingDialog loadingDialog;

    private ImageView coverView;
    private ImageView completeBadge;
    private TextView titleView, seriesLevelView, authorView, extraView, descriptionView;

    private ImageView warmUpIcon, listenUpIcon, readingIcon, speakUpIcon, wrapUpIcon;

    private RecyclerView keywordsList, wordsList, recordingList;

    /**
     * The one tab view now visible; every tab switch hides it first and then replaces it.
     */
    private View currentView;
    private View wordsEmptyView;
    private View recordingEmptyView;
    private View keywordsEmptyView;
    private WordAdapter wordsAdapter;

    public void finish() {
        super.finish();
        // Plays the screen's exit transition in place of the default one.
        overridePendingTransition(R.anim.step_in, R.anim.slide_out);
    }

    @Override
    protected String getScreenName() {
        return "ReadNote";
    }

    /**
     * Only a successful renewal with this screen's request code re-runs both requests. A failed
     * renewal closes the dialog and posts Flags(true, true); another screen's success is ignored.
     */
    @Subscribe
    public void onAccessKeyRenewed(AuthDTO.AccessKeyRenewed event) {
        if (event.requestCode == REQUEST_CODE && event.success) {
            requestNotes();
        } else if (!event.success) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            EventBus.post(new Flags(true, true));
        }
    }

    @Subscribe
    public void onBookDetailReady(BookDTO.Detail detail) {
        bookDetailReady = true;

        // Only the second of the two responses closes the dialog; the first one only records its
        // flag.
        if (wordsReady) {
            loadingDialog.dismiss();
        }

        if (detail.success) {
            // If bindBook already ran from the intent extra, the header keeps the passed Book and
            // the study progress from this response is not applied.
            if (!bookLoaded) {
                book = detail.response.book;
                bindBook(book);
                bindStudy(detail.response.book, detail.response.study);
            }

            // The lists are rebuilt on every successful response, including a retry after key
            // renewal.
            showKeywords(detail.response.keywords);
            showSentences(detail.response.sentences);

            //keywords가 비어이있을 시 기본적으로 keywords empty subview 보여줌.
            if (keywordsEmpty) {
                currentView.setVisibility(View.GONE);
                keywordsEmptyView.setVisibility(View.VISIBLE);
                currentView = keywordsEmptyView;
            }
        } else {
            // On failure the lists stay as they were and only a toast is shown.
            Toast.makeText(this, R.string.alert_receive_note_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking one button also unchecks another, and that change fires this listener too; only
        // the newly checked button swaps the views.
        if (!isChecked) {
            return;
        }

        switch (buttonView.getId()) {
            case R.id.note_tab_keywords:
                currentView.setVisibility(View.GONE);

                if (keywordsEmpty) {
                    keywordsEmptyView.setVisibility(View.VISIBLE);
                    currentView = keywordsEmptyView;
                } else {
                    keywordsList.setVisibility(View.VISIBLE);
                    currentView = keywordsList;
                }
                break;
            case R.id.note_tab_words:
                currentView.setVisibility(View.GONE);

                if (wordsEmpty) {
                    wordsEmptyView.setVisibility(View.VISIBLE);
                    currentView = wordsEmptyView;
                } else {
                    wordsList.setVisibility(View.VISIBLE);
                    currentView = wordsList;
                }
                break;
            case R.id.note_tab_recordings:
                currentView.setVisibility(View.GONE);

                if (sentencesEmpty) {
                    recordingEmptyView.setVisibility(View.VISIBLE);
                    currentView = recordingEmptyView;
                } else {
                    recordingList.setVisibility(View.VISIBLE);
                    currentView = recordingList;
                }
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back:
                finish();
                break;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);

        // The signed-in user's name labels the words and recordings tabs.
        User user = User.get(this);

        bookId = getIntent().getStringExtra("bid");

        coverView = findViewById(R.id.iv_book_cover);
        completeBadge = findViewById(R.id.iv_mdr_complete_badge);
        titleView = findViewById(R.id.tv_title);
        seriesLevelView = findViewById(R.id.tv_series_level);
        authorView = findViewById(R.id.tv_author);
        extraView = findViewById(R.id.tv_extra);
        descriptionView = findViewById(R.id.tv_description);

        warmUpIcon = findViewById(R.id.mdr_warm_up);
        listenUpIcon = findViewById(R.id.mdr_listen_up);
        readingIcon = findViewById(R.id.mdr_reading);
        speakUpIcon = findViewById(R.id.mdr_speak_up);
        wrapUpIcon = findViewById(R.id.mdr_wrap_up);

        RadioButton keywordsAction = findViewById(R.id.note_tab_keywords);
        keywordsAction.setOnCheckedChangeListener(this);

        RadioButton wordsAction = findViewById(R.id.note_tab_words);
        wordsAction.setOnCheckedChangeListener(this);
        wordsAction.setText(getString(R.string.note_tab_words, truncateName(user.name)));

        RadioButton recordingsAction = findViewById(R.id.note_tab_recordings);
        recordingsAction.setOnCheckedChangeListener(this);
        recordingsAction.setText(getString(R.string.note_tab_recording, truncateName(user.name)));

        keywordsList = findViewById(R.id.note_keywords);
        wordsList = findViewById(R.id.note_words);
        recordingList = findViewById(R.id.note_recording);

        wordsEmptyView = findViewById(R.id.word_empty);
        recordingEmptyView = findViewById(R.id.record_empty);
        keywordsEmptyView = findViewById(R.id.keywords_empty);
        //default keyword view.
        currentView = keywordsList;

        findViewById(R.id.header_back).setOnClickListener(this);

        // A Book passed in the intent lets the header show before the detail response; bookLoaded
        // then keeps it in place.
        Serializable bookExtra = getIntent().getSerializableExtra("book");
        if (bookExtra != null && bookExtra instanceof Book) {
            book = (Book) bookExtra;
            bindBook(book);
        }

        requestNotes();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any sentence audio so it does not keep playing once the screen leaves the
        // foreground.
        if (sentencesAdapter != null) {
            sentencesAdapter.stopPlayback();
        }
    }

    @Subscribe
    public void onWordDeleted(WordDTO.Deleted event) {
        if (wordsAdapter != null && event.success) {
            // A negative position means the word is not in this list, so nothing is removed.
            int position = wordsAdapter.positionOfWordId(event.wordId);
            if (position >= 0) {
                // The adapter data must drop the word before notifyItemRemoved so the
                // RecyclerView's item count matches the data.
                wordsAdapter.removeWordAt(position);
                wordsAdapter.notifyItemRemoved(position);
            }
        }
    }

    @Subscribe
    public void onWordForget(WordDTO.Forgot event) {
        if (wordsAdapter != null && event.success) {
            // Only the memorized flag of the matching word changes; the item stays in the list.
            wordsAdapter.setMemorized(event.wordId, false);
        }
    }

    @Subscribe
    public void onWordMemorized(WordDTO.Memorize event) {
        if (wordsAdapter != null && event.success) {
            wordsAdapter.setMemorized(event.wordId, true);
        }
    }

    @Subscribe
    public void onWordReady(WordDTO.Words event) {
        wordsReady = true;

        if (bookDetailReady) {
            loadingDialog.dismiss();
        }

        // On a failed words response no adapter is set and wordsEmpty keeps its previous value.
        if (event.success) {
            showWords(event.response.words);
        }
    }

    private void bindBook(Book book) {
        // Days left before expire_time; bindSummary shows them only when they are between 1 and
        // 60.
        int days = BookshelfPrefs.daysUntil(book.expire_time);
        bookLoaded = true;
        titleView.setText(book.title);
        seriesLevelView.setText(book.lev_title + " / " + book.ser_title);
        authorView.setText(book.author);
        descriptionView.setText(book.description);

        // A stage flag of 1 marks its icon selected; any other value leaves it unselected.
        warmUpIcon.setSelected(book.s1c == 1);
        listenUpIcon.setSelected(book.s2c == 1);
        readingIcon.setSelected(book.s3c == 1);
        speakUpIcon.setSelected(book.s4c == 1);
        wrapUpIcon.setSelected(book.s5c == 1);

        completeBadge.setVisibility(MdrProgress.isCompleted(book) ? View.VISIBLE : View.GONE);

        bindSummary(book.cefr, book.word_count, book.total_pages, days);
        Baskia.loadImage(this, coverView, book.cover_img, R.drawable.thumbnail_default);
    }

    private void bindStudy(Book book, Study study) {
        // Sets the same stage icons as bindBook but from the user's study record, so when both run
        // this one decides the icons and the badge.
        warmUpIcon.setSelected(study.s1c == 1);
        listenUpIcon.setSelected(study.s2c == 1);
        readingIcon.setSelected(study.s3c == 1);
        speakUpIcon.setSelected(study.s4c == 1);
        wrapUpIcon.setSelected(study.s5c == 1);

        completeBadge.setVisibility(MdrProgress.isCompleted(book, study) ? View.VISIBLE : View.GONE);
    }

    private void showKeywords(ArrayList<Keyword> keywords) {
        KeywordAdapter adapter;
        keywordsList.setLayoutManager(new LinearLayoutManager(this));

        adapter = new KeywordAdapter(this, keywords);
        keywordsList.setAdapter(adapter);

        // Null and empty lists both count as empty; the adapter still receives the list as given.
        keywordsEmpty = keywords == null || keywords.isEmpty();
    }

    private void showSentences(ArrayList<Sentence> sentences) {
        sentencesAdapter = new SentenceAdapter(this, book, sentences);
        recordingList.setLayoutManager(new LinearLayoutManager(this));
        recordingList.setAdapter(sentencesAdapter);

        sentencesEmpty = sentences == null || sentences.isEmpty();
    }

    private void showWords(ArrayList<Word> words) {
        wordsAdapter = new WordAdapter(this, words);
        boolean portrait = ScreenUtils.isPortrait(this);
        // Two grid columns in portrait, three in landscape.
        int spanCount = portrait ? 2 : 3;
        wordsList.setLayoutManager(new GridLayoutManager(this, spanCount));
        wordsList.setAdapter(wordsAdapter);

        wordsEmpty = words == null || words.isEmpty();
    }

    private String truncateName(String name) {
        // Example with the limit of 6: an 8-letter name keeps its first 5 letters plus "...",
        // giving 8 characters, while a 6-letter name is returned unchanged.
        if (name.length() > MAX_NAME_LENGTH) {
            return name.substring(0, MAX_NAME_LENGTH - 1) + "...";
        }
        return name;
    }

    private void requestNotes() {
        // Both flags are cleared so the dialog waits for both new responses, including on a retry
        // after key renewal.
        wordsReady = false;
        bookDetailReady = false;
        // A dialog still showing from an earlier call is closed before it is replaced, so two
        // dialogs do not stack.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        // The two requests run in parallel and may answer in either order.
        BookApi.fetchBookDetail(this, REQUEST_CODE, bookId);
        WordRequests.searchWords(this, REQUEST_CODE, bookId);
    }

    private void bindSummary(String lexile, int wordCount, int totalPage, int remainDays) {
        // Pieces are joined with BookshelfPrefs indent spaces, and the lexile piece is skipped
        // when it is empty.
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.bookshelf_list_words, wordCount));
        sb.append(BookshelfPrefs.getIndentSpaces());
        sb.append(getString(R.string.bookshelf_list_pages, totalPage));

        if (!TextUtils.isEmpty(lexile)) {
            sb.append(BookshelfPrefs.getIndentSpaces());
            sb.append(getString(R.string.bookshelf_list_lexile, lexile));
        }

        // Example: 45 days left adds the remaining-days text, while 0, a negative value or 61 and
        // more add nothing.
        if (remainDays > 0 && remainDays <= 60) {
            sb.append(BookshelfPrefs.getIndentSpaces());

            // The font tag colours the remaining-days text once Html.fromHtml parses the built
            // string.
            String string = String.format(Locale.US, "<font color='#ffb62c'>%s</font>",
                    getString(R.string.bookshelf_list_remain_days, remainDays));
            sb.append(string);
        }

        // count binding.
        extraView.setText(Html.fromHtml(sb.toString()));
    }
}
