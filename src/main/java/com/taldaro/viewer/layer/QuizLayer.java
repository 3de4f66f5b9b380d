/*
 * Overlay for one page that holds quiz item views, reveal buttons, file buttons, exercise link
 * markers and a floating exercise control bar. setPageNumber (grid layout) or showPageWithFocus
 * (list layout) builds the quiz views from BookPageIndex and fills in the answers stored in
 * AnsweredStore. loadPageQuizzes and loadFocusPage add reveal and file buttons. setMode and
 * clearMode add or remove link views per mode and record the active modes, so invalidateLayer can
 * rebuild the page with its modes. EventBus events drive answer checking, restart, restoring
 * answers after a retry, and exercise navigation. The layer listens only while attached, and store
 * writes are grouped between beginTransaction2 and endTransaction2.
 */
package com.taldaro.viewer.layer;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.snackbar.Snackbar;
import com.taldaro.database.AnsweredStore;
import com.taldaro.database.QuizAnswer;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.answer.ElementView;
import com.taldaro.viewer.answer.ExerciseMarker;
import com.taldaro.viewer.answer.FileButton;
import com.taldaro.viewer.answer.QuizItemView;
import com.taldaro.viewer.answer.RevealButton;
import com.taldaro.viewer.answer.controls.QuizControlBar;
import com.taldaro.viewer.answer.controls.QuizHelper;
import com.taldaro.viewer.cache.BookPageIndex;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.event.ViewerEvent;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.focus.FocusHitTest;
import com.taldaro.viewer.focus.FocusPage;
import com.taldaro.viewer.quiz.util.QuizViewFactory;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;
import java.util.List;

import lib.xmlparser.LObject;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class QuizLayer extends PageLayer {
    /**
     * Read from a resource; when true, a restart shows a snackbar that can restore the answers it
     * replaced.
     */
    private final boolean useCompactLayout;
    private final PageCache pageState;
    /**
     * For each mode, whether its link views are active; invalidateLayer re-adds the current mode
     * only when its flag is true.
     */
    private final SparseBooleanArray modeFlags;
    /**
     * Number of quiz configs last loaded; zero makes postPageState report NO_STATE.
     */
    private int linkCount = 0;
    /**
     * LAYOUT_GRID after setPageNumber and LAYOUT_LIST after showPageWithFocus. File buttons
     * receive it, and only grid layers reload on invalidateLayer.
     */
    private int layoutMode = PageLayer.LAYOUT_GRID;

    private QuizControlBar hoverQuizView;
    /**
     * Answers copied from the quiz views just before a restart, keyed by quiz index, and read back
     * by restoreCachedAnswers.
     */
    private SparseArray<String> cachedAnswers;

    public static final int NO_STATE = -1;
    public static final int STATE_RESET = 1;
    public static final int STATE_ANSWERED = 2;
    public static final int STATE_CHECKED = 3;
    private int currentMode = NO_STATE;

    public QuizLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pageState = PageCache.getInstance(context);
        this.useCompactLayout = getResources().getBoolean(R.bool.useCompactLayout);
        modeFlags = new SparseBooleanArray();
    }

    private void resetQuizzes() {
        // Calls select on every quiz view within one store transaction.
        AnsweredStore.getInstance(getContext()).beginTransaction2();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof QuizItemView) {
                QuizItemView quizView = (QuizItemView) getChildAt(i);
                quizView.select();
            }
        }
        AnsweredStore.getInstance(getContext()).endTransaction2(true);
    }

    private void markMatchingExercise(ExerciseMarker currentMarker) {
        // Mark all matching exercise links on the page as selected
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (childView instanceof ExerciseMarker) {
                ExerciseMarker marker = (ExerciseMarker) childView;
                if (StringUtils.equalsIgnoreCase(marker.getExerciseId(), currentMarker.getExerciseId())) {
                    // Gives matching markers the same state value that onExerciseNavigated gives a
                    // navigated marker.
                    marker.setState(2);
                }
            }
        }
    }

    private void showRetrySnackbar() {
        // The snackbar shows for 4500 ms. cacheAnswers runs here, before restartQuiz resets the
        // views, so the cache holds the answers from before the reset.
        Snackbar.make(this, R.string.restartMessage, 4500)
                .setAction(R.string.restoreAction, this::onRetryClicked).show();
        cacheAnswers();
    }

    private void clearQuizStates() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof QuizItemView) {
                QuizItemView quizView = (QuizItemView) getChildAt(i);
                quizView.unselect();
            }
        }
    }

    private void postPageState() {
        // getPageNumber is 1-based, and the posted event carries the zero-based index.
        int pageNumber = getPageNumber() - 1;
        int state = NO_STATE;
        // Example: with two quizzes where one is answered but not checked, the state is
        // STATE_RESET. If every answered quiz is checked, or none is answered, it stays
        // STATE_CHECKED. With no quiz configs it is NO_STATE.
        if (this.linkCount > 0) {
            state = STATE_CHECKED;
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof QuizItemView) {
                    QuizItemView itemView = (QuizItemView) getChildAt(i);
                    if (itemView.isAnswered() && !itemView.isChecked()) {
                        state = STATE_RESET;
                    }
                }
            }
        }
        EventBus.post(new ViewerLayout.IntRange(pageNumber, state));
    }

    private void addQuizView(QuizItemView quizView, QuizAnswer answer) {
        if (quizView != null) {
            if (answer != null) {
                QuizViewFactory.applyStoredAnswer(quizView, answer, false);
            }
            addView(quizView);
        }
    }

    private void addQuizViews(int page, ArrayList<LObject> boundQuizzes, ItemRect.Transform transform, int answerType) {
        if (boundQuizzes != null && boundQuizzes.size() > 0) {
            // One store lookup per page returns the stored answers keyed by quiz index.
            SparseArray<QuizAnswer> cachedAnswers = AnsweredStore.getInstance(getContext()).getAnswersByPage(BookConfig.bookId, page);
            for (LObject item : boundQuizzes) {
                QuizItemView quizView = QuizViewFactory.createView(getContext(), this, item, page, new ItemRect(item, transform), answerType);
                if (quizView != null) {
                    quizView.bindQuiz(item, transform);
                }
                // Even when the factory returns null, the answer lookup still happens; addQuizView
                // then skips the null view.
                QuizAnswer cachedAnswer = cachedAnswers.get(QuizViewFactory.parseIndex(item));
                addQuizView(quizView, cachedAnswer);
            }
        }
        // Counts configs, not the views actually created.
        this.linkCount = boundQuizzes != null ? boundQuizzes.size() : 0;
    }

    private void addItemViews(ArrayList<LObject> revealItems, ItemRect.Transform transform) {
        if (revealItems != null && revealItems.size() > 0) {
            for (LObject item : revealItems) {
                FileButton itemView = new FileButton(getContext());
                itemView.bind(item, transform);
                itemView.setLayoutMode(layoutMode);
                addView(itemView);
            }
        }
    }

    private void addFocusViews(ArrayList<LObject> focusItems, ItemRect.Transform transform) {
        if (focusItems != null && focusItems.size() > 0) {
            for (LObject item : focusItems) {
                if (FocusHitTest.hasRevealAnswer(item)) {
                    RevealButton answerView = new RevealButton(getContext());
                    answerView.bindReveal(item, transform, this.getPaddingTop(), this.getPaddingLeft());
                    // A reveal button that covers answers already correct is hidden, but it is
                    // still added.
                    if (answerView.coversCorrectAnswers(this)) {
                        answerView.setVisibility(View.GONE);
                    }
                    addView(answerView);
                }
            }
        }
    }

    /*
     * Hover view
     */

    private void showHoverView(ExerciseMarker nearbyMarker) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup hoverLayer = getHoverLayer();
        int resId = R.layout.exercise_bar;
        // Inflated with the hover layer for layout params but not attached, so it can be bound and
        // positioned before being added.
        hoverQuizView = (QuizControlBar) inflater.inflate(resId, hoverLayer, false);
        hoverQuizView.bind(nearbyMarker, QuizHelper.findQuizList(nearbyMarker.getExerciseId(), this));
        hoverQuizView.setX(nearbyMarker.computeIconX(hoverQuizView, getPageNumber()));
        hoverQuizView.setY(nearbyMarker.getExerciseBarY());
        hoverLayer.addView(hoverQuizView);
    }

    private void cacheAnswers() {
        // Always starts from a fresh empty array, so any earlier cache is dropped.
        clearCachedAnswers();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof QuizItemView) {
                QuizItemView quizView = (QuizItemView) child;
                cachedAnswers.put(quizView.getQuizIndex(), quizView.getAnswer());
            }
        }
    }

    private void restartQuiz() {
        AnsweredStore.getInstance(getContext()).beginTransaction2();
        if (useCompactLayout) {
            // The snapshot must be taken before the loop below resets the views.
            showRetrySnackbar();
        }
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (getChildAt(i) instanceof QuizItemView) {
                QuizItemView quizView = (QuizItemView) getChildAt(i);
                quizView.reset();
            }
        }
        AnsweredStore.getInstance(getContext()).endTransaction2(true);
    }

    private void clearCachedAnswers() {
        if (cachedAnswers != null && cachedAnswers.size() > 0) {
            cachedAnswers.clear();
            cachedAnswers = null;
        }
        // After this call cachedAnswers is never null.
        cachedAnswers = new SparseArray<>();
    }

    private void resetExerciseStates() {
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (childView instanceof ExerciseMarker) {
                ExerciseMarker marker = (ExerciseMarker) childView;
                // Mode 1 puts every marker into state 0 and makes it unclickable, until
                // refreshExerciseStates enables clicks again.
                marker.setState(0);
                marker.disableClick();
            }
        }
    }

    private void refreshExerciseStates() {
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (childView instanceof ExerciseMarker) {
                ExerciseMarker exerciseLink = (ExerciseMarker) childView;
                // Each marker's state comes from whether quizzes near it are answered, and clicks
                // are re-enabled.
                exerciseLink.setState(exerciseLink.hasAnsweredNearby(this));
                exerciseLink.enableClick();
            }
        }
    }

    private void showHoverFor(ExerciseMarker nearbyMarker) {
        // Any current bar is always removed. A new one appears only when the marker is on this
        // page and all quizzes at the marker have valid answers.
        removeHoverView();
        if (getPageNumber() == nearbyMarker.getPageNumber()) {
            List<QuizItemView> quizList = QuizHelper.collectItemsAt(this, nearbyMarker);
            if (QuizHelper.allAnswersValid(quizList)) {
                showHoverView(nearbyMarker);
            }
        }
    }

    private boolean isPageLoaded() {
        // The page cache uses zero-based indices.
        return pageState != null && pageState.isShownPage(getPageNumber() - 1);
    }

    // region Events

    /**
     *  Restores the cached answers on the shown pages.
     */
    private void onRetryClicked(View view) {
        // In step-one paging both values are the current page; otherwise they are the aligned
        // current page and the next page. Each layer's restoreCachedAnswers keeps only its own
        // index.
        int first = pageState.isStepOne() ? pageState.getCurrentPage() : pageState.getAlignedCurrent();
        int second = pageState.isStepOne() ? pageState.getCurrentPage() : pageState.getNextPage();
        EventBus.post(new ViewerLayout.IntPairMeta(first, second));
    }

    private void removeItemViews() {
        removeViewsOfClass(FileButton.class);
    }

    private void removeFocusViews() {
        removeViewsOfClass(RevealButton.class);
    }

    private void removeHoverView() {
        if (hoverQuizView != null) {
            getHoverLayer().removeView(hoverQuizView);
        }
    }

    // endregion

    public void loadPageQuizzes() {
        // Does nothing unless this layer's page is currently shown.
        if (isPageLoaded()) {
            addFocusViews(BookPageIndex.getFocusItems(getPageNumber()),
                    new ItemRect.Transform(PageLayout.scale));
            addItemViews(BookPageIndex.getRevealSheets(getPageNumber()),
                    new ItemRect.Transform(PageLayout.scale));
            resetQuizzes();
        }
    }

    public void loadFocusPage(FocusPage focus) {
        addFocusViews(BookPageIndex.getFocusItemsForFocus(getPageNumber(), focus),
                new ItemRect.Transform(focus));
        addItemViews(BookPageIndex.getRevealSheetsForFocus(getPageNumber(), focus),
                new ItemRect.Transform(focus));
        resetQuizzes();
    }

    /**
     * Mode 0 adds focus-item links. Mode 1 adds exercise links, resets their states and drops the
     * hover bar. Mode 2 adds exercise links. Any other value adds no views but is still recorded.
     */
    public void setMode(int mode) {
        switch (mode) {
            case 0:
                addLinkViews(mode, BookPageIndex.getFocusItems(getPageNumber()));
                break;
            case 1:
                addLinkViews(mode, BookPageIndex.getExercises(getPageNumber()));
                resetExerciseStates();
                removeHoverView();
                break;
            case 2:
                addLinkViews(mode, BookPageIndex.getExercises(getPageNumber()));
                break;
        }
        currentMode = mode;
        modeFlags.put(mode, true);
    }

    public void clearPageViews() {
        if (isPageLoaded()) {
            clearQuizStates();
            removeFocusViews();
            removeItemViews();
        }
    }

    public void clearFocusPage(FocusPage offset) {
        clearQuizStates();
        removeFocusViews();
        removeItemViews();
    }

    public void showPageWithFocus(int pageNumber, FocusPage focusPage) {
        // Rebuilds when the page changes or the layer was cleared; otherwise only the layout mode
        // changes. super.setPageNumber is used so the override, which loads grid questions, does
        // not run.
        if (getPageNumber() != pageNumber || isPageReady()) {
            super.setPageNumber(pageNumber);
            addQuizViews(pageNumber, BookPageIndex.getQuestionsForFocus(pageNumber, focusPage),
                    new ItemRect.Transform(focusPage), 1);
            EventBus.post(new ViewerLayout.IndexOne(pageNumber));
        }
        this.layoutMode = PageLayer.LAYOUT_LIST;
    }

    // region Quiz

    @com.squareup.otto.Subscribe
    public void checkAnswer(ViewerLayout.LayoutFlagB flag) {
        if (isPageLoaded()) {
            checkAllAnswers();
        }
    }

    @com.squareup.otto.Subscribe
    public void clearAnswer(ViewerLayout.LayoutFlagA flag) {
        if (isPageLoaded()) {
            reloadAnswers();
        }
    }

    @Override
    public void setPageNumber(int pageNumber) {
        if (getPageNumber() != pageNumber || isPageReady()) {
            super.setPageNumber(pageNumber);
            addQuizViews(pageNumber, BookPageIndex.getQuestions(pageNumber),
                    new ItemRect.Transform(PageLayout.scale), 2);
            // These exercise links are added without touching modeFlags.
            if (BookConfig.showExerciseLinks) {
                addLinkViews(2, BookPageIndex.getExercises(getPageNumber()));
                refreshExerciseStates();
            }
            // Posted after the quiz views are added, so the state reflects the restored answers.
            postPageState();
            EventBus.post(new ViewerLayout.IndexOne(pageNumber));
        }
        this.layoutMode = PageLayer.LAYOUT_GRID;
    }

    public void addLinkViews(int mode, ArrayList<LObject> items) {
        if (items == null || items.size() == 0) { return; }
        for (LObject item : items) {
            View itemView = ElementView.ElementFactory.create(getContext(), mode, getPageNumber(), item);
            addView(itemView);
        }
    }

    public ArrayList<QuizItemView> getQuizLinks() {
        ArrayList<QuizItemView> list = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (childView instanceof QuizItemView) {
                list.add((QuizItemView) childView);
            }
        }
        return list;
    }

    @com.squareup.otto.Subscribe
    public void invalidateLayer(ViewerLayout.IntArrayHolder data) {
        // data.values holds page numbers compared against this layer's 1-based number. reloadPage
        // clears the layer and then calls the setPageNumber override, which rebuilds the quizzes.
        if (PageLayer.LAYOUT_GRID == this.layoutMode
                && ArrayUtils.contains(data.values, getPageNumber())) {
            // Reload the page (with setPageNumber)
            reloadPage();
            // A mode cleared by clearMode has a false flag and is not re-added.
            if (modeFlags.get(currentMode, false)) {
                setMode(currentMode);
            }
        }
    }

    public void checkAllAnswers() {
        AnsweredStore.getInstance(getContext()).beginTransaction2();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Check all the quizzes that are answered.
            if (getChildAt(i) instanceof QuizItemView) {
                QuizItemView quizView = (QuizItemView) getChildAt(i);
                // Unanswered quizzes are skipped; answered ones show their result and save it as
                // checked.
                if (quizView.isAnswered()) {
                    quizView.showResult();
                    quizView.saveResult(true);
                }
            }
        }
        AnsweredStore.getInstance(getContext()).endTransaction2(true);
    }

    public void reloadAnswers() {
        // restartQuiz may snapshot the answers first; the page state is posted after the reset.
        restartQuiz();
        invalidate();
        postPageState();
    }

    // endregion

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets children draw outside the layer's bounds.
        setClipChildren(false);
        EventBus.register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the cache here means a retry after detach finds nothing to restore.
        clearCachedAnswers();
        EventBus.unregister(this);
    }

    /**
     * Check exercise link.
     */
    @com.squareup.otto.Subscribe
    public void onExerciseNavigated(ViewerEvent.Annotation annotation) {
        // Markers whose exercise id matches the annotation text get state 2. The hover bar is
        // shown only when the annotation page equals the marker's order; otherwise it is removed.
        refreshExerciseStates();
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (childView instanceof ExerciseMarker) {
                ExerciseMarker marker = (ExerciseMarker) childView;
                if (TextUtils.equals(annotation.text, marker.getExerciseId())) {
                    marker.setState(2);
                    if (annotation.page == marker.getOrder()) {
                        showHoverFor(marker);
                    } else {
                        removeHoverView();
                    }
                }
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onExerciseSelected(ViewerEvent.ContentRef contentRef) {
        refreshExerciseStates();
        showHoverFor(contentRef.content);
        markMatchingExercise(contentRef.content);
    }

    @com.squareup.otto.Subscribe
    public void onQuizAnswered(ViewerLayout.TextHolder exerciseLink) {
        // On another page this only removes the hover bar. On this page it updates the icon of the
        // marker found at the answered item and shows its bar.
        if (getPageNumber() == exerciseLink.text.getPageNumber()) {
            ExerciseMarker matchingNearbyLink = QuizHelper.findExerciseAt(this, exerciseLink.text);
            if (matchingNearbyLink != null) {
                matchingNearbyLink.updateIcon();
                showHoverFor(matchingNearbyLink);
            }
        } else {
            removeHoverView();
        }
    }

    /**
     * Removes the link views added for the given mode.
     */
    public void clearMode(int mode) {
        // Clearing the flag stops invalidateLayer from re-adding these links.
        modeFlags.put(mode, false);
        removeViewsOfClass(ElementView.ElementFactory.classForType(mode));
        // Mode 2 removes the hover bar. Mode 1 refreshes the states, which re-enables the clicks
        // that setMode(1) disabled.
        if (mode == 2) {
            removeHoverView();
        } else if (mode == 1) {
            refreshExerciseStates();
        }
    }

    @com.squareup.otto.Subscribe
    public void restoreCachedAnswers(ViewerLayout.IntPairMeta pages) {
        int pageIndex = getPageNumber() - 1;
        // Only layers showing one of the two posted page indices restore answers.
        if (pageIndex != pages.first && pageIndex != pages.second) {
            return;
        }
        if (cachedAnswers != null) {
            AnsweredStore.getInstance(getContext()).beginTransaction2();
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (getChildAt(i) instanceof QuizItemView) {
                    QuizItemView quizView = (QuizItemView) getChildAt(i);
                    String answer = cachedAnswers.get(quizView.getQuizIndex());
                    // Null or empty cached answers are skipped. Each other answer is set on the
                    // view and saved, all within one transaction.
                    if (answer != null && !answer.equals("")) {
                        quizView.setStoredAnswer(answer);
                        quizView.saveAnswer(answer);
                    }
                }
            }
            AnsweredStore.getInstance(getContext()).endTransaction2(true);
        }
    }
}
