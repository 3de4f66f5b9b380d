/*
 * Shows one word's detail screen, with a dictionary tab rendered in a WebView and an examples tab
 * listing sentences that use the word. It opens in one of two modes chosen by an intent extra. A
 * searched word that is not yet saved gets an add button, while a saved word passed as a
 * Parcelable gets delete and memorize controls. onCreate shows a loading dialog and sends a
 * dictionary lookup and a sentences request. The replies arrive as events at the @Subscribe
 * handlers, which fill the tabs, dismiss the dialog, or close the screen after a successful add or
 * delete.
 */
package com.belsalin.words;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;

import com.belsalin.AppConfig;
import com.belsalin.BaseActivity;
import com.belsalin.dialog.TwoButtonDialog;
import com.belsalin.event.Flags;
import com.belsalin.rest.delivery.DictionaryDTO;
import com.belsalin.rest.delivery.WordDTO;
import com.belsalin.rest.response.dao.Word;
import com.belsalin.rest.response.dao.WordSentence;
import com.belsalin.sync.word.DictionaryApi;
import com.belsalin.sync.word.WordRequests;
import com.taldaro.view.LoadingDialog;
import com.taldaro.brc.R;
import com.taldaro.device.ScreenUtils;

import java.util.ArrayList;

public class WordDetailActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private final static int TAB_DICTIONARY = 0; // id: word_dictionary
	private final static int TAB_EXAMPLES = 1; // id: word_examples

	/**
	 * Every request from this screen carries the same id, taken from the class hash code, so all
	 * instances of the screen share one id.
	 */
	private final static int requestId = WordDetailActivity.class.hashCode();

    private int selectedTab = TAB_DICTIONARY;
    /**
     * Stays true until a successful sentence reply with at least one item, so the examples tab
     * shows the empty message until then.
     */
    private boolean noExamples = true;

    private Word word;
	/**
	 * Holds the local memorized state, toggled by the memorize button and starting from
	 * word.memory == 1.
	 */
	private Boolean memorized;

	private ImageView gotItView;
    private RecyclerView examplesView;
    private WebView definitionView;
    private View examplesLayout;
	private TextView examplesEmpty;

	private LoadingDialog loadingDialog;

	private static class Extra {
		private static final String WORD = "word";
		private static final String SEARCHED = "searched";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_word_detail);

		// The searched flag picks the mode. Without it, the WORD extra must hold a parcelled Word,
		// because the code below reads its fields without a null check.
		boolean isSearched = getIntent().getBooleanExtra(Extra.SEARCHED, false);

		if (isSearched) {
			// The word is built from the text extra alone, and the add button later sends this
			// text.
			word = new Word();
			word.word = getIntent().getStringExtra(Extra.WORD);

			findViewById(R.id.word_detail_memory_bar).setVisibility(View.GONE);
			findViewById(R.id.word_detail_add).setVisibility(View.VISIBLE);

			// If the visible height minus the add button is below word_detail_min_content_height, the definition
			// area is shrunk. It keeps what is left after the header and button, less 40 px.
			// Example: 1000 - 120 - 100 - 40 = 740.
			final int visibleSize = ScreenUtils.getScreenHeight(this) - ScreenUtils.getNavigationBarHeight(this);
			if (visibleSize - getResources().getDimension(R.dimen.word_detail_add_bar_height) < getResources().getDimension(R.dimen.word_detail_min_content_height)) {
				LinearLayout layout = (LinearLayout)findViewById(R.id.word_detail_content);
				layout.getLayoutParams().height = visibleSize - (int)getResources().getDimension(R.dimen.word_detail_header_height) - (int)getResources().getDimension(R.dimen.word_detail_add_bar_height) - 40;
				layout.requestLayout();
			}

		}
		else {
			word = getIntent().getParcelableExtra(Extra.WORD);

			findViewById(R.id.word_detail_delete).setVisibility(View.VISIBLE);
			findViewById(R.id.word_detail_memory_bar).setVisibility(View.VISIBLE);

			final int visibleSize = ScreenUtils.getScreenHeight(this) - ScreenUtils.getNavigationBarHeight(this);
			// Unlike the searched branch, this compares the raw visible height with the minimum.
			// Example: a visible height of 600 below a 700 minimum, with a header of 120 and a
			// memory bar of 80, gives 600 - 120 - 80 - 40 = 360.
			if (visibleSize < getResources().getDimension(R.dimen.word_detail_min_content_height)) {
				LinearLayout layout = (LinearLayout)findViewById(R.id.word_detail_content);
				layout.getLayoutParams().height = visibleSize - (int)getResources().getDimension(R.dimen.word_detail_header_height) - (int)getResources().getDimension(R.dimen.word_detail_memory_bar_height) - 40;
				layout.requestLayout();
			}
		}

		// The source title line is filled only when the word carries a title; otherwise the
		// layout's own text stays.
		if (word.title != null) {
			((TextView)findViewById(R.id.word_detail_title)).setText(getString(R.string.word_source_title, word.title));
		}

		examplesEmpty = findViewById(R.id.word_sentence_empty);
		examplesLayout = findViewById(R.id.word_sentence_container);
		((TextView)findViewById(R.id.word_detail_word)).setText(word.word);
		examplesView = findViewById(R.id.word_sentence_list);
		examplesView.setLayoutManager(new LinearLayoutManager(this));
		definitionView = findViewById(R.id.word_definition);

		gotItView = findViewById(R.id.word_detail_memorize);
		// The selected state of the memorize icon mirrors memory == 1, and onClick keeps it in
		// step with memorized.
		gotItView.setSelected(word.memory == 1);
		gotItView.setOnClickListener(this);

		memorized = word.memory == 1;

		Typeface notoSansSCDemilight = ResourcesCompat.getFont(this, R.font.notosanssc_demilight);
		findViewById(R.id.word_detail_delete).setOnClickListener(this);
		findViewById(R.id.word_detail_close).setOnClickListener(this);
		findViewById(R.id.word_detail_add).setOnClickListener(this);

		((RadioButton)findViewById(R.id.word_tab_definition)).setOnCheckedChangeListener(this);
		((RadioButton)findViewById(R.id.word_tab_definition)).setTypeface(notoSansSCDemilight);
		((RadioButton)findViewById(R.id.word_tab_sentence)).setOnCheckedChangeListener(this);
		((RadioButton)findViewById(R.id.word_tab_sentence)).setTypeface(notoSansSCDemilight);

		// Only onWordSearched dismisses this dialog, so it stays up until the dictionary reply
		// arrives.
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();

		// Both requests use requestId, and their replies arrive as DictionaryDTO.Find and
		// WordDTO.Sentences events.
		DictionaryApi.findWord(requestId, word.word);
		WordRequests.loadSentences(this, requestId, word.word);
    }

	private void showDeleteConfirm() {
		TwoButtonDialog twoButtonDialog = new TwoButtonDialog(this, word.word,
				R.string.word_ask_deleted);

		// Only the delete button sends the request; the screen closes when onWordDeleted sees
		// success.
		twoButtonDialog.setSecondButton(R.string.delete, this::onDeleteConfirmed);
		twoButtonDialog.setFirstButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
		twoButtonDialog.show();
	}

	private void onDeleteConfirmed(DialogInterface dialog, int which) {
		WordRequests.deleteWord(this, requestId, word.id);
		dialog.dismiss();
	}

	// CompoundButton.OnCheckedChangeListener
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.word_tab_definition:
				// Only the tab becoming checked acts. The unchecked call from the other radio
				// button is ignored, since that button's own checked call does the switching.
				if (isChecked) {
					selectedTab = TAB_DICTIONARY;

					examplesLayout.setVisibility(View.GONE);
					examplesEmpty.setVisibility(View.GONE);
					definitionView.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.word_tab_sentence:
				if (isChecked) {
					selectedTab = TAB_EXAMPLES;

					definitionView.setVisibility(View.GONE);
					if (noExamples) {
						examplesEmpty.setVisibility(View.VISIBLE);
					}
					else {
						examplesLayout.setVisibility(View.VISIBLE);
					}
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.word_detail_close:
				finish();
				break;
			case R.id.word_detail_memorize:
				// The icon and the flag flip at once, before any reply. onWordMemorized and
				// onWordForget do nothing, so a reply never changes them back.
				if (!memorized) {
					WordRequests.memorizeWord(this, requestId, word.id);
					gotItView.setSelected(true);
					memorized = true;
				}
				else {
					WordRequests.forgetWord(this, requestId, word.id);
					gotItView.setSelected(false);
					memorized = false;
				}
				break;
			case R.id.word_detail_add:
				// Sends the literal "empty" along with the word text; onWordAdded closes the
				// screen on success.
				WordRequests.addWord(this, requestId, "empty", word.word);
				break;
			case R.id.word_detail_delete:
				showDeleteConfirm();
				break;
		}
	}

	@Subscribe
	public void onLogout(Flags event) {
		finish();
	}

	@Subscribe
	public void onSentenceReady(WordDTO.Sentences event) {
		if (event.success) {
			// On a failed reply nothing changes, so the examples tab keeps its empty message.
			final ArrayList<WordSentence> sentences = event.response.wordSentences;

			// Null and empty lists both count as no examples, and the adapter itself treats null
			// as zero rows.
			noExamples = sentences == null || sentences.size() == 0;
			SentenceAdapter adapter = new SentenceAdapter(this, sentences);
			examplesView.setAdapter(adapter);

			// If the examples tab was opened before the reply, it is updated now. Otherwise
			// onCheckedChanged shows the right view when that tab is picked.
			if (selectedTab == TAB_EXAMPLES) {
				if (noExamples) {
					examplesEmpty.setVisibility(View.VISIBLE);
				} else {
					examplesLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Subscribe
	public void onWordAdded(WordDTO.Added event) {
		if (event.success) {
			finish();
		}
	}

	@Subscribe
	public void onWordForget(WordDTO.Forgot event) {
	}

	@Subscribe
	public void onWordDeleted(WordDTO.Deleted event) {
		if (event.success) {
			finish();
		}
	}

	@Subscribe
	public void onWordMemorized(WordDTO.Memorize event) {
	}

	@Subscribe
	public void onWordSearched(DictionaryDTO.Find event) {
		// The dialog is dismissed on any reply, whether or not it succeeded.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		// Only a 200 status with a positive response value loads the page, whose URL is the word
		// text appended to AppConfig.dictionarySearchUrl. Otherwise the definition view stays
		// blank.
		if (event.httpStatus == 200 && event.response != null) {
			if (event.response.response > 0) {
				definitionView.loadUrl(AppConfig.dictionarySearchUrl + word.word);
			}
		}
	}

	@Override
	protected String getScreenName() {
		return "MyWordDetail";
	}
}
