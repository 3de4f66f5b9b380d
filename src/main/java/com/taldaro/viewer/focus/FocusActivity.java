/*
 * Shows one or more cropped regions of book pages in a swipeable slider, each with its quiz and
 * link layers and a pen canvas, and keeps the undo, draw and clear buttons in step with them.
 * onCreate reads the target page, rect and group from the intent. It builds the crop list with the
 * base class's collectCropPages for that page and its two neighbours, and gives the list to a
 * FocusPagerAdapter shown by the CropSlider. Event bus handlers react to page changes and to quiz
 * or canvas activity by setting the button states. The draw button's selected state marks draw
 * mode: attaching the shared pen drawer stops the slider from paging, and refreshPages or
 * onDestroy detaches it again.
 */
package com.taldaro.viewer.focus;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;

import com.taldaro.device.ScreenUtils;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.answer.QuizItemView;
import com.taldaro.viewer.answer.controls.QuizHelper;
import com.taldaro.viewer.cache.BookPageIndex;
import com.taldaro.viewer.event.Gestures;
import com.taldaro.viewer.event.VideoArgs;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.event.ViewerState;
import com.taldaro.viewer.quiz.util.QuizOverlay;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.view.BookPenDrawer;
import com.taldaro.viewer.view.PenDrawerView;

import java.util.ArrayList;

import lib.xmlparser.LObject;

public class FocusActivity extends AbsCropActivity implements View.OnClickListener {
    private View undoButton;
    private View drawButton;
    private View clearButton;
    private CropSlider pager;
    private FocusPagerAdapter pagerAdapter;
    private RadioGroup pageSelector;
    private ImageButton previousButton;
    private ImageButton nextButton;
    /**
     * One dot per slider page, each with its index as its id. It stays null when there is only one
     * page, which is why onPageChanged checks it before use.
     */
    private RadioButton[] pageButtons;
    private PenDrawerView penDrawer;

    /**
     * Intent extras give the page (default 0), an optional rect string and a group id (default 0).
     * matchesPage selects items by these, and onConfigurationChanged rebuilds around targetPage.
     */
    private int targetPage;
    private String rectFilter;
    private int targetGroup;

    /**
     * Builds the dot indicator and arrow buttons only when the adapter holds more than one page;
     * with one page they stay hidden and their fields unset. The first dot starts checked and
     * previous starts disabled, matching slider position 0.
     */
    private void initPageSelector() {
        int groupCount = pagerAdapter.getCount();
        if (groupCount > 1) {
            pageSelector = findViewById(R.id.pageIndicator);
            pageSelector.setVisibility(View.VISIBLE);
            pageSelector.removeAllViews();
            pageButtons = new RadioButton[pagerAdapter.getCount()];

            for (int i = 0; i < groupCount; i++) {
                pageButtons[i] = new RadioButton(this);
                pageButtons[i].setId(i);
                pageButtons[i].setChecked(i == 0);
                pageButtons[i].setButtonDrawable(R.drawable.page_indicator_dot);
                pageButtons[i].setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                pageSelector.addView(pageButtons[i]);
            }

            previousButton = findViewById(R.id.previousPage);
            previousButton.setVisibility(View.VISIBLE);
            previousButton.setOnClickListener(this);
            previousButton.setEnabled(false);

            nextButton = findViewById(R.id.nextPage);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(this);
            nextButton.setEnabled(true);
        }
    }

    /**
     * Undo needs a scorable item. Draw needs a scorable item or a reveal sheet, and also the
     * global draw switch. Clear needs any item at all. The + 1 gives BookPageIndex the page number
     * in the form the adapter's layers also receive.
     */
    private void updateControls(FocusPage focusPage) {
        ArrayList<LObject> items = BookPageIndex.getQuestionsForFocus(focusPage.pageNumber + 1, focusPage);
        boolean hasItems = items != null && items.size() > 0;
        boolean anyScorable = BookPageIndex.anyScorable(items);
        boolean hasRevealSheet = BookPageIndex.hasRevealSheetForFocus(focusPage.pageNumber + 1, focusPage);

        undoButton.setEnabled(anyScorable);
        drawButton.setEnabled((anyScorable || hasRevealSheet) && BookConfig.drawEnabled);
        clearButton.setEnabled(hasItems);
    }

    @Override
    protected void resetExercise() {
        // Clears the current page's answers, trashes pen strokes on every held page, then leaves
        // draw mode through refreshPages(true).
        clearButton.setEnabled(false);
        pagerAdapter.clearPage(pager.getCurrentItem());
        pagerAdapter.trashPens();
        refreshPages(true);
    }

    @Override
    protected ArrayList<FocusPage> getPages(int page) {
        int screenWidth = ScreenUtils.getVisibleWidth(this);
        int screenHeight = ScreenUtils.getVisibleHeight(this);
        return getPagesAround(page, screenWidth, screenHeight);
    }

    @Override
    protected ArrayList<FocusPage> getPagesAround(int page, int screenWidth, int screenHeight) {
        // Keys page - 1, page and page + 1 in ascending order, so both neighbours' crops are
        // gathered with the target's. Sizes come from the caller so onConfigurationChanged can
        // pass the new screen size.
        return collectCropPages(new SparseArray<ArrayList<LObject>>() {{
            append(page - 1, BookPageIndex.getFocusItems(page - 1));
            append(page, BookPageIndex.getFocusItems(page));
            append(page + 1, BookPageIndex.getFocusItems(page + 1));
        }}, screenWidth, screenHeight);
    }

    @Override
    protected boolean matchesPage(LObject object, int pageNo) {
        // An item matches by Group alone, or by lying on targetPage with a Rect string equal to
        // rectFilter ignoring case; Group "3" with targetGroup 3 matches on any page. A Group that
        // fails to parse becomes Integer.MIN_VALUE, which leaves the rect test to decide for any
        // other targetGroup.
        int group;
        try {
            group = Integer.parseInt(object.getValue("Group"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            group = Integer.MIN_VALUE;
        }
        return (targetGroup == group) ||
                (targetPage == pageNo && rectFilter != null && rectFilter.equalsIgnoreCase(object.getValue("Rect")));
    }

    protected void undo() {
        // Runs the adapter's undoLastLine for the current slider item, then leaves draw mode.
        pagerAdapter.undoLastLine(pager.getCurrentItem());
        refreshPages(true);
    }

    @Override
    @com.squareup.otto.Subscribe
    public void onAudioPlayRequested(VideoArgs.VideoSession videoSession) {
        super.onAudioPlayRequested(videoSession);
    }

    @com.squareup.otto.Subscribe
    public void onCanvasCleared(Gestures.TapGesture tapGesture) {
        // After a tap clears the canvas, clear stays enabled only while
        // QuizHelper.hasAnyAnswerable finds a quiz view on the held pages.
        ArrayList<QuizItemView> quizItemViews = pagerAdapter.collectQuizLinks();
        clearButton.setEnabled(QuizHelper.hasAnyAnswerable(quizItemViews));
    }

    @com.squareup.otto.Subscribe
    public void onCanvasLineDrawn(Gestures.PanGesture panGesture) {
        clearButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();

        if (id == R.id.undo) {
            undo();
        } else if (id == R.id.draw) {
            // The selected state is read before it is flipped, so refreshPages(false) still sees
            // draw selected and detaches the pen. Flipping first would skip that detach.
            if (v.isSelected()) {
                refreshPages(false);
            } else {
                enableDrawMode();
            }
            v.setSelected(!v.isSelected());
        } else if (id == R.id.clear) {
            showExitDialog();
        } else if (id == R.id.previousPage) {
            pager.goToPreviousPage();
        } else if (id == R.id.nextPage) {
            pager.goToNextPage();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Converts the new size from dp to pixels and rebuilds the crops around targetPage, then
        // rebinds the held pages. Quiz layers are reloaded only while draw is selected.
        int newWidth = ScreenUtils.dpToPxByDensityDpi(this, newConfig.screenWidthDp);
        int newHeight = ScreenUtils.dpToPxByDensityDpi(this, newConfig.screenHeightDp);
        ArrayList<FocusPage> focusPages = getPagesAround(targetPage, newWidth, newHeight);
        pagerAdapter.updatePages(focusPages);
        pagerAdapter.refreshQuizLayers(drawButton.isSelected());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_focus);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        targetPage = intent.getIntExtra("page", 0);
        rectFilter = intent.getStringExtra("rect");
        targetGroup = intent.getIntExtra("group_id", 0);

        undoButton = findViewById(R.id.undo);
        undoButton.setOnClickListener(this);
        drawButton = findViewById(R.id.draw);
        drawButton.setOnClickListener(this);
        clearButton = findViewById(R.id.clear);
        clearButton.setOnClickListener(this);
        penDrawer = new BookPenDrawer(this, null);

        // The adapter sorts the pages by group id, so slider positions follow that order rather
        // than page order.
        pagerAdapter = new FocusPagerAdapter(this, getPages(targetPage));
        pager = findViewById(R.id.cropSlider);
        pager.setPageAdapter(pagerAdapter);
        initPageSelector();
        // Registration comes after the buttons and adapter exist, because every handler uses them.
        EventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A drawing still open is kept for its page, as when draw is turned off.
        if (drawButton.isSelected()) {
            detachPenDrawer(penDrawer);
        }
        // The page numbers from pageNumbers are posted only when the activity is really closing,
        // not on a configuration restart.
        if (isFinishing()) {
            EventBus.post(new ViewerLayout.IntArrayHolder(pagerAdapter.pageNumbers()));
        }
        EventBus.unregister(this);
    }

    @Override
    @com.squareup.otto.Subscribe
    public void onFlyinCloseRequested(VideoArgs.VideoEmpty videoEmpty) {
        super.onFlyinCloseRequested(videoEmpty);
    }

    @Override
    @com.squareup.otto.Subscribe
    public void onFlyinRequested(VideoArgs.StringArray stringArray) {
        super.onFlyinRequested(stringArray);
    }

    @Override
    @com.squareup.otto.Subscribe
    public void onFlyinVideoCloseRequested(VideoArgs.VisibilityFlag visibilityFlag) {
        super.onFlyinVideoCloseRequested(visibilityFlag);
    }

    @com.squareup.otto.Subscribe
    public void onPageChanged(ViewerState.PageCount pageCount) {
        // pageCount.count is the new slider position. The arrows are disabled at the first and
        // last positions, so with three dots position 2 disables next. Leaving the old page also
        // leaves draw mode before the controls are set for the new crop.
        if (pageButtons != null && pageButtons.length > pageCount.count) {
            pageButtons[pageCount.count].setChecked(true);
        }

        if (pageButtons != null) {
            previousButton.setEnabled(pageCount.count != 0);
            nextButton.setEnabled(pageCount.count + 1 != pageButtons.length);
        }

        refreshPages(true);
        updateControls(pagerAdapter.getPage(pageCount.count));
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        // After the base post-create step, sets the controls for the crop that holds targetPage;
        // indexOfPage falls back to index 0 when no crop is on that page.
        super.onPostCreate(savedInstanceState);

        int targetIndex = pagerAdapter.indexOfPage(targetPage);
        updateControls(pagerAdapter.getPage(targetIndex));
    }

    @com.squareup.otto.Subscribe
    public void onQuizAnswerGroupRevealed(ViewerLayout.AnswerGroupRevealed answerCorrected) {
        clearButton.setEnabled(true);
    }

    @com.squareup.otto.Subscribe
    public void onQuizAnswerRevealed(ViewerLayout.AnswerRevealed answerRevealedEvent) {
        clearButton.setEnabled(true);
    }

    @com.squareup.otto.Subscribe
    public void onQuizAnswered(ViewerLayout.TextHolder textHolder) {
        // Clear stays enabled while a held quiz view is answerable or any held page has pen
        // strokes.
        ArrayList<QuizItemView> items = pagerAdapter.collectQuizLinks();
        clearButton.setEnabled(QuizHelper.hasAnyAnswerable(items) || hasDrawing());
    }

    @Override
    @com.squareup.otto.Subscribe
    public void onQuizAnswering(ViewerLayout.TripleInt triple) {
        super.onQuizAnswering(triple);
    }

    @com.squareup.otto.Subscribe
    public void onQuizLayerUpdated(ViewerLayout.IndexOne indexOne) {
        // Acts only on updates whose index equals targetPage, the page the activity opened on.
        if (targetPage == indexOne.index) {
            ArrayList<QuizItemView> items = pagerAdapter.collectQuizLinks();
            clearButton.setEnabled(QuizHelper.hasAnyAnswerable(items) || hasDrawing());
        }
    }

    @Override
    @com.squareup.otto.Subscribe
    public void onVideoPlayRequested(VideoArgs.VideoState videoState) {
        super.onVideoPlayRequested(videoState);
    }

    protected void detachPenDrawer(PenDrawerView view) {
        // Saves and releases the pen on the current page's holder, then lets the slider page
        // again.
        pagerAdapter.detachPenDrawer(view, pager.getCurrentItem());
        pager.setPagingEnabled(true);
    }

    protected boolean hasDrawing() {
        return pagerAdapter.hasPenDrawing();
    }

    protected void enableDrawMode() {
        // A shown quiz overlay is hidden and the slider's layer height is set back to full. The
        // current page's quiz state is reloaded before the pen is attached.
        if (QuizOverlay.isShown()) {
            QuizOverlay.hide(this);
            pager.setLayerHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        }
        pagerAdapter.restoreQuizState(pager.getCurrentItem());
        attachPenDrawer(penDrawer);
    }


    protected void attachPenDrawer(PenDrawerView view) {
        pagerAdapter.attachPenDrawer(view, pager.getCurrentItem());
        // The slider stays still while the pen sits on its canvas.
        pager.setPagingEnabled(false);
    }

    /**
     * Clears quiz layers on all held pages and, while draw is selected, takes the pen off the page.
     * Only exitDrawMode also deselects the draw button.
     */
    protected void refreshPages(boolean exitDrawMode) {
        pagerAdapter.resetQuizLayers();
        if (drawButton.isSelected()) {
            detachPenDrawer(penDrawer);
        }
        if (exitDrawMode) {
            drawButton.setSelected(false);
        }
    }
}
