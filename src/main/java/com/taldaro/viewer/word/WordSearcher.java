/*
 * A search bar overlay that looks up typed text, first among saved words and then through the
 * dictionary service, and stays just above the soft keyboard. When attached, it focuses the input
 * and registers a global layout listener that compares the visible frame height with
 * PageLayout.pageHeight to detect the keyboard. It also subscribes to bus events at that point.
 * Keyboard movement sets the bar's y position and posts ViewerSnapshot entries; closing detaches
 * the bar from its parent and posts a final entry. A match among saved words opens that word's
 * detail page directly. Otherwise DictionaryApi answers with a Find event that decides whether a
 * detail page opens.
 */
package com.taldaro.viewer.word;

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
import com.belsalin.rest.delivery.DictionaryDTO;
import com.belsalin.rest.delivery.WordDTO;
import com.belsalin.rest.response.DictionaryResponse;
import com.belsalin.rest.response.dao.Word;
import com.belsalin.sync.word.DictionaryApi;
import com.taldaro.view.LoadingDialog;
import com.taldaro.device.KeyboardUtils;
import com.taldaro.device.ScreenUtils;
import com.taldaro.event.EventBus;
import com.taldaro.view.KeyboardDetectableEditText;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.R;
import com.taldaro.viewer.event.ViewerSnapshot;
import com.taldaro.viewer.navigation.Navigator;

import java.util.ArrayList;

/**
 * Search bar used to look up a word in the dictionary
 */
public class WordSearcher extends RelativeLayout implements
        View.OnClickListener {

    /**
     * Gap in pixels between page height and visible height beyond which the keyboard counts as
     * open.
     */
    private static final int KEYBOARD_MIN_HEIGHT = 150;
    private static final int busId = WordSearcher.class.hashCode();

    private KeyboardDetectableEditText searchInput;
    /**
     * Shared reference set by setWords; add and delete events change this same list.
     */
    private ArrayList<Word> words;
    private LoadingDialog progressDialog;
    /**
     * Last measured keyboard height: page height minus visible frame height.
     */
    private int keyboardOffset = 0;
    /**
     * Set on the first size change and never cleared; from then on the listener's fallback branch
     * repositions the bar on every layout pass.
     */
    private boolean keyboardShown = false;
    private int bottomMargin;
    private int topMargin;
    private Context context;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Only the XML inflation constructor exists; child views are bound in onFinishInflate.
     */
    public WordSearcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    private void hideKeyboard() {
        KeyboardUtils.showKeyboard(getContext(), searchInput);
    }

    private void onKeyboardDismissed() {
        closeSearcher(keyboardOffset);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Focus is requested now and the keyboard helper call is posted 220 ms later.
        searchInput.requestFocus();
        searchInput.postDelayed(new Runnable() {

            @Override
            public void run() {
                hideKeyboard();
            }
        }, 220L);

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // State kept per listener, so an opening is handled once until the visible height
            // returns exactly to the page height.
            private boolean keyboardOpen = false;

            // Example: page height 1200 and visible height 700 give a gap of 500, above 150, so
            // the keyboard is opening; a gap of 100 is not enough.
            private boolean isKeyboardOpening(int visibleHeight) {
                return !keyboardOpen &&
                        PageLayout.pageHeight - visibleHeight > KEYBOARD_MIN_HEIGHT;
            }

            // Closing requires the visible height to match the page height exactly.
            private boolean isKeyboardClosing(int visibleHeight) {
                return keyboardOpen &&
                        PageLayout.pageHeight == visibleHeight;
            }

            @Override
            public void onGlobalLayout() {
                int visibleHeight = ScreenUtils.getVisibleFrameHeight(context);

                if (isKeyboardOpening(visibleHeight)) {
                    keyboardOffset = PageLayout.pageHeight - visibleHeight;

                    keyboardOpen = true;
                    showAboveKeyboard(keyboardOffset);

                } else if (isKeyboardClosing(visibleHeight)) {
                    keyboardOpen = false;

                } else {
                    if (keyboardShown) {
                        keyboardOffset = PageLayout.pageHeight - visibleHeight;
                        setPosition(keyboardOffset);
                    }
                }
            }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        EventBus.register(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.word_searcher_submit) {
            submitSearch();

        } else if (id == R.id.word_searcher_cancel) {
            KeyboardUtils.hideKeyboard(getContext(), searchInput);
            closeSearcher(keyboardOffset);

        } else if (id == R.id.word_searcher_clear) {
            searchInput.setText("");

        }
    }

    /**
     * Removes the view first, then posts the offset plus the bar height with false, the
     * counterpart of the true entry posted by showAboveKeyboard.
     */
    private void closeSearcher(int offset) {
        detachFromParent();

        EventBus.post(new ViewerSnapshot.SnapshotEntry(offset + getHeight(), false));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // removeOnGlobalLayoutListener exists only from API 16; older devices use the older method
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        EventBus.unregister(this);
    }

    private void detachFromParent() {
        ViewParent viewParent = getParent();

        if (viewParent != null &&
                viewParent instanceof ViewGroup) {
            ((ViewGroup) viewParent).removeView(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        searchInput = (KeyboardDetectableEditText) findViewById(R.id.word_searcher_input);
        searchInput.setOnKeyboardDismissListener(new KeyboardDetectableEditText.OnKeyboardDismissListener() {
            @Override
            public void onDismiss() {
                onKeyboardDismissed();
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return WordSearcher.this.onEditorAction(v, actionId, event);
            }
        });

        findViewById(R.id.word_searcher_cancel).setOnClickListener(this);
        findViewById(R.id.word_searcher_submit).setOnClickListener(this);
        findViewById(R.id.word_searcher_clear).setOnClickListener(this);
    }

    /**
     * Case-insensitive linear scan. Returns the first match, or null when the list is unset, empty
     * or has no match.
     */
    public Word findWord(String key) {
        if (words != null &&
                words.size() > 0) {

            for (Word word : words) {
                if (word.word.equalsIgnoreCase(key)) {
                    return word;
                }
            }
        }
        return null;
    }

    public void setWords(ArrayList<Word> words) {
        this.words = words;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Any size change, including the first layout, turns on repositioning in the layout
        // listener.
        keyboardShown = true;
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action submits; returning false leaves every other action to
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            submitSearch();
            return true;
        }
        return false;
    }

    private void submitSearch() {
        String key = searchInput.getText().toString();
        // Empty input does nothing. A saved match skips the network: the dialog closes, the bar
        // closes and the saved word's detail opens with searched false. Otherwise the Find event
        // from the dictionary lookup completes the flow.
        if (!TextUtils.isEmpty(key)) {
            progressDialog = new LoadingDialog(getContext());
            progressDialog.show();
            Word word = findWord(key);

            if (word == null) {
                DictionaryApi.findWord(busId, key);
            } else {
                progressDialog.dismiss();
                KeyboardUtils.hideKeyboard(getContext(), searchInput);
                closeSearcher(keyboardOffset);
                Navigator.openWordDetail(context, word, false);
            }
        }
    }

    @Subscribe
    public void onWordSearched(DictionaryDTO.Find event) {
        // Any reply closes the dialog. The key is read again from the input when the reply
        // arrives, not at submit time.
        if (progressDialog != null &&
                progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        final String key = searchInput.getText().toString();

        if (event.httpStatus == 200) {
            DictionaryResponse response = event.response;

            // Only status 200 with a positive response value opens a detail page, posted 64 ms
            // later. Every other outcome shows a not-found toast containing the typed text.
            if (response != null &&
                    response.response > 0) {

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchWord(key);
                    }
                }, 64L);

            } else {
                Toast.makeText(context, context.getString(R.string.word_not_found, key), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, context.getString(R.string.word_not_found, key), Toast.LENGTH_LONG).show();
        }
    }

    private void searchWord(String key) {
        KeyboardUtils.hideKeyboard(getContext(), searchInput);
        closeSearcher(keyboardOffset);
        // Opens a new detail page for the typed text with the current book title, flagged as
        // searched so that page offers adding.
        Navigator.openWordDetailWithTitle(context, key, BookConfig.bookTitle, true);
    }

    @Subscribe
    public void onWordAdded(WordDTO.Added event) {
        // Nothing is tracked until setWords has supplied a list.
        if (words != null) {
            if (event.success) {
                words.add(event.response.word);
            }
        }
    }

    @Subscribe
    public void onWordDeleted(WordDTO.Deleted event) {
        if (words != null) {
            if (event.success) {
                // Only the first entry with a matching id is removed.
                for (int i = 0; i < words.size(); i++) {
                    if (words.get(i).id == event.wordId) {
                        words.remove(i);
                        break;
                    }
                }
            }
        }
    }

    private void showAboveKeyboard(int offset) {
        // Posts the bar height plus the offset with true, then moves the bar.
        EventBus.post(new ViewerSnapshot.SnapshotEntry(getHeight() + offset, true));
        setPosition(offset);
    }

    private void setPosition(int offset) {
        // Puts the bar's bottom edge offset pixels above the bottom of PageLayout.viewHeight: view
        // height 1100, offset 400 and bar height 100 give y 600.
        setY(PageLayout.viewHeight - offset - getHeight());
        setVisibility(View.VISIBLE);
    }
}
