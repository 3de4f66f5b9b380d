/*
 * A search bar view that sits just above the soft keyboard and lets the user look up a word. On
 * submit it first searches the list given by setWords, ignoring case, and opens the saved word's
 * detail screen on a match. Otherwise it shows a loading dialog, asks the dictionary API, and
 * opens the detail screen in searched mode on a positive reply. Attaching records the baseline
 * visible height, focuses the input, schedules the keyboard and starts a layout listener that
 * moves the bar as the keyboard height changes. Detaching removes that listener and unregisters
 * from the event bus.
 */
package com.belsalin.words;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import com.belsalin.ActivityLauncher;
import com.belsalin.rest.delivery.DictionaryDTO;
import com.belsalin.rest.response.dao.Word;
import com.belsalin.sync.word.DictionaryApi;
import com.taldaro.view.LoadingDialog;
import com.taldaro.brc.R;
import com.taldaro.event.EventBus;
import com.taldaro.device.KeyboardUtils;
import com.taldaro.device.ScreenUtils;
import com.taldaro.view.KeyboardDetectableEditText;

import java.util.List;

public class WordSearcher extends RelativeLayout implements View.OnClickListener {

	/**
	 * This is the drop in visible height, in pixels, above which the keyboard counts as open.
	 */
	private final static int KEYBOARD_THRESHOLD = 150;
	/**
	 * All WordSearcher instances share this one id, taken from the class hash code.
	 */
	private final static int requestId = WordSearcher.class.hashCode();

	private Context context;
	private KeyboardDetectableEditText input;
	/**
	 * This is the visible height taken at attach time, before the keyboard opens, and serves as
	 * the baseline.
	 */
	private int screenHeight;
	private int parentHeight;
	/**
	 * Holds the last measured keyboard height, used to detect changes while the keyboard is open.
	 */
	private int keyboardHeight = 0;

	private List<Word> words;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private LoadingDialog loadingDialog;

	public WordSearcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	private void removeFromParent() {
		ViewParent parent = this.getParent();
		if (parent != null && parent instanceof ViewGroup)
			((ViewGroup) parent).removeView(this);
	}

	private void showKeyboard() {
		KeyboardUtils.showKeyboard(getContext(), input);
	}

	private void onKeyboardDismissed() {
		// Losing the keyboard closes the whole searcher.
		dismiss();
	}

	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the keyboard's search action is consumed; other actions go on to the default
		// handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			submitSearch();
			return true;
		}
		return false;
	}

	private void searchAndClose(String word) {
		KeyboardUtils.hideKeyboard(getContext(), input);
		dismiss();
		ActivityLauncher.openWordDetailSearched(context, word, true);
	}

	private void dismiss() {
		removeFromParent();
	}

	private void updatePosition(int keyboardSize) {
		setPosition(keyboardSize);
	}

	private void submitSearch() {
		final String searchWord = input.getText().toString();
		// Empty input does nothing, and no lookup is made.
		if (TextUtils.isEmpty(searchWord))
			return;

		// A saved word opens its detail screen directly, with no network request.
		Word word = findWord(searchWord);
		if (word == null) {
			loadingDialog = new LoadingDialog(getContext());
			loadingDialog.show();

			DictionaryApi.findWord(requestId, searchWord);
		}
		else {
			KeyboardUtils.hideKeyboard(getContext(), input);
			dismiss();
			ActivityLauncher.openWordDetail(context, word);
		}
	}

	// Places the view right above the soft keyboard
	private void setPosition(int keyboardSize) {
		// The terms reduce to parentHeight - keyboardSize - getHeight(). Example: a parent of
		// 1800, a keyboard of 700 and a view of 150 give y = 950, which puts the view's bottom
		// edge right at the keyboard's top.
		final float matrix = screenHeight - keyboardSize - getHeight() - (screenHeight - parentHeight);
		this.setY(matrix);
		this.setVisibility(View.VISIBLE);
	}

	public Word findWord(String word) {
		if (words != null && words.size() > 0) {
			for (Word w: words) {
				// The comparison ignores case, and the first match wins.
				if (w.word.equalsIgnoreCase(word)) {
					return w;
				}
			}
		}

		return null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		screenHeight = ScreenUtils.getVisibleHeight(context);
		// Requires the parent to be a View that already has its height when this view is attached.
		parentHeight = ((View)this.getParent()).getHeight();

		// input is set in onFinishInflate, which must run before attach.
		input.requestFocus();
		input.postDelayed(() -> showKeyboard(), 320);

		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			private boolean keyboardOpen = false;

			private boolean isKeyboardClosed(int screenHeightAfter) {
				// The keyboard counts as closed only when the visible height returns exactly to
				// the baseline.
				return keyboardOpen && screenHeight == screenHeightAfter;
			}

			private boolean isKeyboardOpened(int screenHeightAfter) {
				// Example: a baseline of 2000 dropping to 1300 is a 700 px drop, above 150, so the
				// keyboard counts as open with height 700.
				return !keyboardOpen && screenHeight - screenHeightAfter > KEYBOARD_THRESHOLD;
			}

			@Override
			public void onGlobalLayout() {
				int screenHeightAfter = ScreenUtils.getVisibleHeight(context);

				if (isKeyboardOpened(screenHeightAfter)) {
					keyboardHeight = screenHeight - screenHeightAfter;
					keyboardOpen = true;
					updatePosition(keyboardHeight);
				}

				// While the keyboard is open, any other change in the difference moves the view to
				// the new height. Right after opening, the difference already equals
				// keyboardHeight, so the view is not moved twice.
				if (isKeyboardClosed(screenHeightAfter)) {
					keyboardOpen = false;
				} else if (keyboardOpen && screenHeight - screenHeightAfter != keyboardHeight) {
					keyboardHeight = screenHeight - screenHeightAfter;
					setPosition(keyboardHeight);
				}
			}
		};
		getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

		// Registration lets onWordSearched receive dictionary replies, and it is paired with the
		// unregister in onDetachedFromWindow.
		EventBus.register(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.word_searcher_submit:
				submitSearch();
				break;
			case R.id.word_searcher_cancel:
				KeyboardUtils.hideKeyboard(getContext(), input);
				dismiss();
				break;
			case R.id.word_searcher_clear:
				input.setText("");
				break;
		}
	}

	@Subscribe
	public void onWordSearched(DictionaryDTO.Find event) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		// Reads the current input text, which names the word in the toast and in the opened
		// screen.
		String word = input.getText().toString();
		if (event.httpStatus == 200 && event.response != null) {
			if (event.response.response > 0) {
				// Opens the detail screen in searched mode after a short delay. A zero or negative
				// response shows the not-found toast and leaves the searcher open.
				postDelayed(() -> searchAndClose(word), 64);
			}
			else {
				Toast.makeText(context, context.getString(R.string.word_not_found, word), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(context, context.getString(R.string.word_not_found, word), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Older API levels have only the deprecated method name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		} else {
			getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		}
		EventBus.unregister(this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		input = (KeyboardDetectableEditText) findViewById(R.id.word_searcher_input);
		// The listeners are wired here because onAttachedToWindow needs input to be set already.
		input.setOnKeyboardDismissListener(this::onKeyboardDismissed);
		input.setOnEditorActionListener(this::onEditorAction);
		findViewById(R.id.word_searcher_cancel).setOnClickListener(this);
		findViewById(R.id.word_searcher_submit).setOnClickListener(this);
		findViewById(R.id.word_searcher_clear).setOnClickListener(this);
	}

	public void setWords(List<Word> words) {
		this.words = words;
	}
}
