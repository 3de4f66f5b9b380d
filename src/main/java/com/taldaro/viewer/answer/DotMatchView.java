/*
 * Runs a quiz item where the user links start dots to end dots and the links are drawn as lines on
 * this view. bindQuiz builds the end dots first, then the start dots, which receive the end-dot
 * array and a reference to this view. It then adds optional check images over each start dot and
 * loads saved answers. When the multi-select resource is false, this view is the click listener
 * for every dot: a start-dot tap arms the end dots and an end-dot tap toggles the link. select()
 * sets the shared locked flag and may show a result overlay; tapping the overlay calls deselect,
 * which resets the links and restores the stored selection.
 */
package com.taldaro.viewer.answer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.ui.link.EndDotView;
import com.taldaro.viewer.ui.link.Line;
import com.taldaro.viewer.ui.link.MatchDotView;
import com.taldaro.viewer.ui.link.SelectedLineLayer;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.layer.ItemRect;
import com.taldaro.viewer.quiz.util.QuizFormat;
import com.taldaro.viewer.quiz.util.QuizViewUtils;
import com.taldaro.viewer.res.R;

import java.util.ArrayList;
import java.util.HashMap;

import lib.xmlparser.LObject;

@SuppressLint("ViewConstructor")
public class DotMatchView extends QuizItemView implements View.OnClickListener {
    public static final String DOT_MATCH_TAG = "cdq";

    /**
     * One image per start dot, at the same array index, created only when showCheckImages is true;
     * otherwise it stays null.
     */
    private ImageView[] checkImages;
    private MatchDotView[] startDots;
    private EndDotView[] endDots;
    private final SelectedLineLayer drawer;
    /**
     * When false, this view registers itself as click listener on every dot and drives selection
     * through onClick; when true, no dot listeners are set here.
     */
    private final boolean multiSelect;
    private final boolean showCheckImages;
    /**
     * Result overlay added as a child of this view; it stays hidden until select finds a wrong
     * answer.
     */
    private final View checkView3;
    /**
     * Set by select and cleared by unselect; while true, onClick ignores dot taps and an overlay
     * tap calls deselect.
     */
    private boolean locked = false;

    public DotMatchView(Context context, int pageNum) {
        super(context, pageNum);
        // A ViewGroup skips onDraw by default, so without this the link lines painted in onDraw
        // would never appear.
        setWillNotDraw(false);
        multiSelect = context.getResources().getBoolean(R.bool.dot_match_multi_select);
        showCheckImages = context.getResources().getBoolean(R.bool.dot_match_show_check);
        drawer = new SelectedLineLayer();
        checkView3 = QuizViewUtils.createResultImage(context,this);
        checkView3.setVisibility(GONE);
        // Keeps the overlay's visibility out of saved instance state, so it is not brought back
        // visible after a restore.
        checkView3.setSaveEnabled(false);
        addView(checkView3);
    }

    @Override
    public void loadAnswers() {
        if (startDots != null && startDots.length > 0) {
            for(MatchDotView startDot : startDots) {
                startDot.loadAnswerIndices();
            }
        }
    }

    @Override
    public void applySize(int pageWidth, int pageHeight, int pageOrientation){
        // Intentionally blank
    }

    /**
     * A null or empty list leaves endDots null. In single-pick mode each end dot starts disabled
     * and is enabled only after a start dot is tapped.
     */
    private void createEndDots(ArrayList<LObject> endDotObjects, ItemRect.Transform transform) {
        if(endDotObjects != null && endDotObjects.size() > 0) {
            endDots = new EndDotView[endDotObjects.size()];
            for(int i = 0 ; i < endDotObjects.size() ; i++) {
                endDots[i] = new EndDotView(getContext());
                endDots[i].load(endDotObjects.get(i), transform);
                if(!multiSelect) {
                    endDots[i].setEnabled(false);
                    endDots[i].setOnClickListener(this);
                }
                addView(endDots[i]);
            }
        }
    }

    /**
     * Must run after createStartDots, since each image copies its start dot's position and layout
     * params. The tag "check_" plus the dot index lets resetCheckImage find the image by dot
     * index.
     */
    private void createCheckImages() {
        if(!showCheckImages) {
            return;
        }
        if(startDots != null && startDots.length > 0) {
            checkImages = new ImageView[startDots.length];
            for(int i = 0 ; i < startDots.length ; i++) {
                checkImages[i] = new ImageView(getContext());
                checkImages[i].setAdjustViewBounds(true);
                checkImages[i].setX(startDots[i].getX());
                checkImages[i].setY(startDots[i].getY());
                checkImages[i].setLayoutParams(startDots[i].getLayoutParams());
                checkImages[i].setTag("check_"+startDots[i].getIndex());
                addView(checkImages[i]);
            }
        }
    }

    /**
     * Needs endDots to exist already, because setEndDots hands the array to each start dot.
     * resolveOverlaps runs in a second pass so that every dot it compares against has been loaded.
     */
    private void createStartDots(ArrayList<LObject> startDotObjects, ItemRect.Transform transform) {
        if(startDotObjects != null && startDotObjects.size() > 0) {
            startDots = new MatchDotView[startDotObjects.size()];
            for(int i = 0 ; i < startDotObjects.size() ; i++) {
                startDots[i] = new MatchDotView(getContext(), this);
                startDots[i].load(startDotObjects.get(i), transform);
                startDots[i].enlarge();
                startDots[i].setEndDots(endDots);
                if(!multiSelect) {
                    startDots[i].setOnClickListener(this);
                }
                addView(startDots[i]);
            }
            for(MatchDotView startDot : startDots) {
                startDot.resolveOverlaps(startDots);
            }
        }
    }

    @Override
    public void bindQuiz(LObject quizObject, ItemRect.Transform transform) {
        super.bindQuiz(quizObject, transform);
        // The order matters: end dots, then start dots that reference them, then check images
        // placed over the start dots, and only then the saved answers.
        createEndDots(quizObject.getChildArray("enddot"), transform);
        createStartDots(quizObject.getChildArray("startdot"), transform);
        createCheckImages();
        loadAnswers();
    }

    /**
     * Drops every link of one start dot, redraws its lines, marks it inactive, and then recomputes
     * which end dots are still linked by any start dot.
     */
    private void resetDot(MatchDotView dot) {
        dot.clearSelection();
        dot.refreshLines();
        dot.setActivated(false);
        updateEndDotSelection();
    }

    private void resetCheckImages() {
        if(!showCheckImages) {
            return;
        }
        for(ImageView checkImage : checkImages) {
            checkImage.setImageResource(R.drawable.check_none);
        }
    }

    /**
     * True as soon as one start dot has a link; null entries are skipped.
     */
    private boolean hasActiveDot() {
        boolean hasAnswer = false;
        for(MatchDotView dot : startDots) {
            if(dot != null && dot.hasAnswer()) {
                hasAnswer = true;
                break;
            }
        }
        return hasAnswer;
    }

    @Override
    public void onResize(int pageWidth, int pageHeight) {
        // placeView reads getX and getY before they are zeroed, so the overlay lands at this
        // item's old position. The view itself is then moved to the origin and stretched to fill
        // its parent.
        setBounds(getX(), getY(), pageWidth, pageHeight);

        placeView(checkView3,
                getX(),
                getY(),
                pageWidth,
                pageHeight);

        setX(0);
        setY(0);
        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

    }

    @Override
    public void submit(String answer) {
        super.submit(answer);
        // Posts TextHolder after the parent's submit, so listeners see the newly submitted answer.
        EventBus.post(new ViewerLayout.TextHolder(this));
    }

    /**
     * Add and remove only change the line layer and do not invalidate; the change shows on the
     * next redraw.
     */
    public void addLine(Line line) {
        if (drawer != null) {
            drawer.addLine(line);
        }
    }

    /**
     * Marks the line as the highlighted one and invalidates so onDraw repaints it.
     */
    public void updateLine(Line line) {
        if(drawer != null) {
            drawer.select(line);
        }
        invalidate();
    }

    public void clearLines() {
        if(drawer != null) {
            drawer.deselect();
        }
        invalidate();
    }

    public void removeLine(Line line) {
        if (drawer != null) {
            drawer.removeLine(line);
        }
    }

    /**
     * Only start dots with a link get a correct or wrong mark; unanswered dots keep their current
     * image. Marks are set only when there is exactly one check image per start dot. Without check
     * images, the parent's result display is used.
     */
    @Override
    public void showResult() {
        if(showCheckImages) {
            MatchDotView[] startDotView = startDots;
            ImageView[] resultImageView = checkImages;
            if (startDotView != null && resultImageView != null && startDotView.length == resultImageView.length) {
                for (int i = 0; i < startDots.length; i++) {
                    if (startDots[i].hasAnswer()) {
                        if (startDots[i].isAllCorrect())
                            checkImages[i].setImageResource(R.drawable.check_correct);
                        else
                            checkImages[i].setImageResource(R.drawable.check_wrong);
                    }
                }
            }
            setChecked(true);
        } else {
            super.showResult();
        }
    }

    @Override
    public void reset() {
        // Blanks the check images and, in single-pick mode, returns the dots to their unarmed
        // state: end dots are disabled until a start dot is tapped again. It then clears all links
        // and lines and posts TextHolder.
        super.reset();
        ImageView[] resultImageView = checkImages;
        if(resultImageView != null && resultImageView.length > 0) {
            for(ImageView imageView : resultImageView) {
                imageView.setImageResource(R.drawable.check_none);
            }
        }
        if(!multiSelect) {
            for(MatchDotView startDot : startDots) {
                startDot.setActivated(false);
                startDot.setSelected(false);
                startDot.setImageResource(R.drawable.dot_normal);
            }

            for(ImageView endDot : endDots) {
                endDot.setSelected(false);
                endDot.setEnabled(false);
            }
        }
        if(startDots != null) {
            for(MatchDotView startDot : startDots) {
                startDot.clearSelection();
            }
        }
        if(drawer != null) {
            drawer.clear();
        }
        invalidate();
        EventBus.post(new ViewerLayout.TextHolder(this));
    }

    @Override
    public void disable() {
        if(startDots != null && startDots.length > 0) {
            for(MatchDotView startDot : startDots) {
                startDot.setEnabled(false);
            }
        }
        if(endDots != null && endDots.length > 0) {
            for(EndDotView endDot : endDots) {
                endDot.setEnabled(false);
            }
        }
    }

    @Override
    public String getAnswer() {
        // The answer string is built by QuizFormat from the start dots' selections, and it is
        // parsed back by setStoredAnswer.
        return QuizFormat.joinAnswers(startDots);
    }

    @Override
    public int getScore() {
        // Counts start dots whose links are all correct; with three start dots of which two are
        // fully right, the score is 2.
        int total = 0;
        for(MatchDotView dot : startDots) {
            if(dot.isAllCorrect()) {
                total++;
            }
        }
        return total;
    }

    @Override
    public void enable() {
        if(startDots != null && startDots.length > 0) {
            for(MatchDotView startDot : startDots) {
                startDot.setEnabled(true);
            }
        }
        if(endDots != null && endDots.length > 0) {
            for(ImageView endDot : endDots) {
                endDot.setEnabled(true);
            }
        }
    }

    @Override
    public boolean hasAnswer() {
        if(startDots != null && startDots.length > 0) {
            for(MatchDotView startDot : startDots) {
                if(startDot.hasAnswer()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reached only in single-pick mode, because dot listeners are attached only then.
     */
    @Override
    public void onClick(View view) {
        if (locked) {
            return;
        }
        if(view instanceof MatchDotView) {
            MatchDotView dotView = (MatchDotView)view;
            selectStartDot(dotView);
        } else if(view instanceof EndDotView) {
            EndDotView dotView = (EndDotView)view;
            selectEndDot(dotView);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawer != null) {
            drawer.draw(canvas);
        }
    }

    @Override
    public boolean isCorrect() {
        // Returns true unconditionally, so the isCorrect checks in isAnswered and select always
        // pass for this item.
        return true;
    }

    @Override
    public boolean isAnswered() {
        // With isCorrect always true, on tablets both branches reduce to "some start dot has a
        // link". On other devices the result is always true.
        boolean hasActiveDot = hasActiveDot();
        if (QuizViewUtils.isTablet) {
            return isScorable() && isCorrect() && hasActiveDot || !isScorable() && hasActiveDot;
        } else if(isScorable()) {
            return isCorrect();
        }
        return true;
    }

    @Override
    public boolean isAnswerCorrect() {
        // Every start dot must have all its links correct. An empty array yields true.
        for (MatchDotView dot : startDots) {
            if (!dot.isAllCorrect()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isInside(RectF viewRect) {
        // Not attached to a parent layout yet
        if(getParent() == null || !(getParent() instanceof ViewGroup)) {
            return false;
        }
        // The parent's left and top padding are passed as an offset, because each dot is tested
        // against viewRect in the parent's padded coordinates.
        int parentOffsetX = ((ViewGroup)getParent()).getPaddingLeft();
        int parentOffsetY = ((ViewGroup)getParent()).getPaddingTop();
        if(startDots != null) {
            for(MatchDotView startDot : startDots) {
                if(!startDot.isInside(viewRect, parentOffsetX, parentOffsetY)) {
                    return false;
                }
            }
        }
        if(endDots != null) {
            for(EndDotView endDot : endDots) {
                if(!endDot.isInside(viewRect, parentOffsetX, parentOffsetY)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void setStoredAnswer(String encoded) {
        // The map goes from start-dot index to the end indices that dot selects. Start dots
        // missing from the map keep their current selection.
        HashMap<Integer, SparseBooleanArray> selectionMap = QuizFormat.parseSelectionMap(encoded);
        for(MatchDotView startDot : startDots) {
            SparseBooleanArray selections = selectionMap.get(startDot.getIndex());
            if(selections != null) {
                startDot.setStoredAnswer(selections);
            }
        }
        invalidate();
    }

    @Override
    public boolean isSubmittable() {
        // Submittable only when every non-null start dot has at least one link.
        for(MatchDotView dot : startDots) {
            if(dot != null && !dot.hasAnswer()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean canCheck() {
        return true;
    }

    /**
     * The armed (selected) start dot toggles its link to this end dot. Any other start dot that
     * already has this end index is toggled as well and loses its check mark. Afterwards all start
     * dots show the normal image, all end dots are disabled until the next start-dot tap, and the
     * tapped end dot is shown selected.
     */
    private void selectEndDot(EndDotView endDot) {
        int index = endDot.getIndex();
        for (MatchDotView startDot : startDots) {
            if (startDot.isSelected()) {
                startDot.toggleDot(endDot);
                startDot.setSelected(false);
                startDot.setActivated(startDot.hasAnswer());
            } else if (startDot.isSelected(index)) {
                startDot.toggleDot(endDot);
                startDot.setSelected(false);
                startDot.setActivated(startDot.hasAnswer());
                resetCheckImage(startDot.getIndex());
            }
            startDot.setImageResource(R.drawable.dot_normal);
        }
        for (EndDotView dot : endDots) {
            dot.setEnabled(false);
        }
        endDot.setSelected(true);
    }

    /**
     * Clears the tapped dot's old links first, so it is re-linked from scratch, then enables the
     * end dots. Example: with dots 1, 2 and 3, tapping dot 1 while dot 2 is linked leaves dots 1
     * and 2 normal and dims dot 3.
     */
    private void selectStartDot(MatchDotView dotView) {
        resetDot(dotView);
        for(EndDotView endDot : endDots) {
            endDot.setEnabled(true);
        }
        for(MatchDotView startDot : startDots) {
            startDot.setSelected(startDot.getIndex() == dotView.getIndex());
            resetCheckImage(startDot.getIndex());
            if (startDot.getIndex() != dotView.getIndex() && !startDot.isActivated()) {
                startDot.setImageResource(R.drawable.dot_dimmed);
            } else {
                startDot.setImageResource(R.drawable.dot_normal);
            }
        }
    }

    private void resetCheckImage(int index) {
        if (showCheckImages) {
            // The lookup uses the tag set in createCheckImages; nothing changes if no image has
            // that tag.
            View result = findViewWithTag("check_" + index);
            if (result instanceof ImageView) {
                ((ImageView)result).setImageResource(R.drawable.check_none);
            }
        }
    }

    /**
     * An end dot is shown selected exactly when at least one start dot links to its index.
     */
    private void updateEndDotSelection() {
        for(EndDotView endDot : endDots) {
            boolean isSelected = false;
            for(MatchDotView startDot : startDots) {
                if(startDot.isSelected(endDot.getIndex())) {
                    isSelected = true;
                    break;
                }
            }
            endDot.setSelected(isSelected);
        }
    }

    @Override
    public void select() {
        // The result overlay appears only when some start dot is not fully correct. The view is
        // locked in every case, even when the condition is false.
        if (!isScorable() || isCorrect()) {
            if (!isAnswerCorrect()) {
                checkView3.setVisibility(View.VISIBLE);
                checkView3.setOnClickListener(view -> onCheckClick(view));
            }
            resetCheckImages();
            clearSelection();
        }
        locked = true;
    }

    private void onCheckClick(View view) {
        if (locked) {
            deselect(true);
        }
    }

    /**
     * reset clears the links; restoreSelection then re-applies each start dot's selection against
     * the end dots, and the result is submitted. locked is left unchanged, and only unselect
     * clears it.
     */
    @Override
    public void deselect(boolean postFeedback) {
        reset();
        resetCheckImages();
        for (MatchDotView dot: startDots) {
            dot.restoreSelection(endDots);
            dot.setImageResource(R.drawable.dot_normal);
        }
        invalidate();
        submit(getAnswer());
        checkView3.setVisibility(View.GONE);
        if(postFeedback) {
            EventBus.post(new ViewerLayout.AnswerRevealed());
        }
    }

    @Override
    public void unselect() {
        // Detaches the overlay click handler and unlocks, so dot taps are handled again.
        checkView3.setVisibility(View.GONE);
        checkView3.setOnClickListener(null);
        locked = false;
    }
}
