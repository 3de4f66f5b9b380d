/*
 * Source dot of a matching quiz: the user drags from it toward an EndDotView, and lifting near one
 * toggles that pairing in selectedAnswers, keyed by the end dot's index. During a drag it sends a
 * dashed preview line to the DotMatchView listener; on a toggle it adds or removes a solid line
 * there, invalidates and submits the listener's answer. Touch handling is attached only when
 * touch_enabled is true; otherwise stored answers mark dots as selected instead. setEndDots and
 * loadAnswerIndices must run before touching, toggling or grading.
 */
package com.taldaro.viewer.ui.link;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.taldaro.event.EventBus;
import com.taldaro.event.TouchEvents.TouchDown;
import com.taldaro.event.TouchEvents.TouchUp;
import com.taldaro.viewer.quiz.util.QuizFormat;
import com.taldaro.viewer.res.R;
import com.taldaro.viewer.answer.DotMatchView;

import java.util.ArrayList;

public class MatchDotView extends DotView implements View.OnTouchListener, View.OnClickListener {

    /**
     * Static, so all instances share it; each constructor overwrites it with the match_dot_padding
     * dimension.
     */
    private static int padding = 10;

    private EndDotView[] endDots;
    private ArrayList<Integer> answerIndices;
    private DotMatchView listener;
    private boolean touchEnabled;
    private SparseBooleanArray selectedAnswers;

    public MatchDotView(Context context, DotMatchView listener) {
        super(context);
        setImageResource(R.drawable.match_dot);
        this.listener = listener;
        touchEnabled = context.getResources().getBoolean(R.bool.touch_enabled);
        selectedAnswers = new SparseBooleanArray();

        if (touchEnabled) {
            setOnTouchListener(this);
            setOnClickListener(this);
        }

        Resources res = getResources();
        padding = (int) res.getDimension(R.dimen.match_dot_padding);
    }

    /**
     * Moves the left edge right by amount: width shrinks, x shifts by the same amount and left
     * padding drops so the image stays put. Padding comes from the shared base value, not the
     * current padding.
     */
    private void shrinkWidth(int amount) {

        int originalPadding = padding;
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width -= amount;
        setX(getX() + amount);
        setPadding(originalPadding - amount, originalPadding, originalPadding, originalPadding);
    }

    /**
     * Among end dots whose margin-grown rect holds (x,y), returns the one with the closest center,
     * or null; on equal distances the earlier dot in the array wins because the test is strictly
     * less.
     */
    private EndDotView findDotAt(float x, float y) {

        EndDotView ret = null;
        float min = Float.MAX_VALUE;

        for (EndDotView dot : endDots) {
            if (dot.isNear(x, y) && dot.distanceTo(x, y) < min) {
                min = dot.distanceTo(x, y);
                ret = dot;
            }
        }
        return ret;
    }

    private Line newLine(PointF target) {
        return new Line(getCenter(), target);
    }

    /**
     * Half the span from this view's top to the other's bottom; e.g. other at y=100 with height 40
     * and this at y=120 gives (140-120)/2 = 10.
     */
    private int verticalOverlap(MatchDotView other) {
        final ViewGroup.LayoutParams lp = other.getLayoutParams();
        return (int) ((other.getY() + lp.height - getY()) / 2);
    }

    private int horizontalOverlap(MatchDotView other) {
        final ViewGroup.LayoutParams lp = other.getLayoutParams();
        return (int) ((other.getX() + lp.width - getX()) / 2);
    }

    /**
     * True when this view's top-left corner lies inside the other's box, edges included; a dot
     * with the same index never counts, which also excludes this view itself.
     */
    private boolean overlaps(MatchDotView other) {

        final ViewGroup.LayoutParams lp = other.getLayoutParams();
        return (getIndex() != other.getIndex()) &&
                (getX() >= other.getX() && getX() <= other.getX() + lp.width) &&
                (getY() >= other.getY() && getY() <= other.getY() + lp.height);
    }

    /**
     * Event coordinates are local to this view, so adding getX and getY moves them into the
     * parent's space before the hit test. The preview line is cleared whether or not a dot was
     * hit.
     */
    private void onTouchUp(MotionEvent motionEvent) {

        super.setSelected(false);
        float x = getX() + motionEvent.getX();
        float y = getY() + motionEvent.getY();

        EndDotView dot = findDotAt(x, y);
        if (dot != null) {
            toggleDot(dot);
        }

        listener.clearLines();
        EventBus.post(new TouchUp());
    }

    private void onTouchDown(MotionEvent motionEvent) {
        super.setSelected(true);
        EventBus.post(new TouchDown());
    }

    /**
     * The dashed preview snaps to the nearest end dot's center when the finger is near one,
     * otherwise it follows the finger.
     */
    private void onTouchMove(MotionEvent motionEvent) {

        float x = getX() + motionEvent.getX();
        float y = getY() + motionEvent.getY();

        EndDotView dot = findDotAt(x, y);
        PointF center = getCenter();
        PointF target = dot != null ? dot.getCenter() : new PointF(x, y);
        listener.updateLine(new Line(center, target, Line.TYPE_DASHED));
    }

    private void shrinkHeight(int amount) {

        int originalPadding = padding;
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height -= amount;
        setY(getY() + amount);
        setPadding(originalPadding, originalPadding - amount, originalPadding, originalPadding);
    }

    /**
     * Grows the view by padding on every side and shifts it back by the same amount so the image
     * stays in place; e.g. padding 10 turns a 40x40 view at (100,100) into 60x60 at (90,90).
     */
    public void enlarge() {

        int originalPadding = padding;
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = params.width + (originalPadding * 2);
        params.height = params.height + (originalPadding * 2);
        setX(getX() - originalPadding);
        setY(getY() - originalPadding);
        setPadding(originalPadding, originalPadding, originalPadding, originalPadding);
    }

    public void clearSelection() {

        if (selectedAnswers != null) {
            selectedAnswers.clear();
        }
    }

    public String getAnswer() {
        return QuizFormat.encodeSelection(getIndex(), selectedAnswers);
    }

    /**
     * Removes the solid line to every end dot, selected or not, then invalidates and resubmits;
     * selectedAnswers is left as is, so callers reset it first as onClick does.
     */
    public void refreshLines() {
        if (endDots != null && endDots.length > 0) {
            for (int i = 0; i < endDots.length; ++i) {
                listener.removeLine(lineForDot(i));
            }
            listener.invalidate();
            listener.submit(listener.getAnswer());
        }
    }

    public EndDotView findDotByIndex(int index) {

        for (EndDotView dot : endDots) {
            if (dot.getIndex() == index) {
                return dot;
            }
        }
        return null;
    }

    /**
     * index is a position in the endDots array, not an end dot's Index value; out-of-range
     * positions return null.
     */
    public Line lineForDot(int index) {

        if (endDots != null && endDots.length > index) {
            EndDotView dot = endDots[index];
            return newLine(dot.getCenter());
        }
        return null;
    }

    public boolean hasAnswer() {
        return selectedAnswers != null && selectedAnswers.size() > 0;
    }

    /**
     * A tap drops every pairing from this dot by replacing the selection and removing its lines.
     */
    @Override
    public void onClick(View v) {
        selectedAnswers = new SparseBooleanArray();
        refreshLines();
    }

    /**
     * Returning false on down lets the view's own click handling go on, so a plain tap reaches
     * onClick, while move events are consumed. Cancel is handled like up, so an interrupted drag
     * can still toggle a dot.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {

        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(motionEvent);
                return false;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(motionEvent);
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                onTouchUp(motionEvent);
                // Lifting over an end dot ends a drag, so the view's own handling sees a cancel
                // rather than a tap.
                if (findDotAt(getX() + motionEvent.getX(), getY() + motionEvent.getY()) != null) {
                    motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                }
        }
        return false;
    }

    public boolean isSelected(int index) {
        return selectedAnswers != null && selectedAnswers.get(index, false);
    }

    /**
     * Passes only when the selection count equals the answer count and each answer index is
     * selected; keys are unique, so this also rules out extra picks. E.g. answers [2,4] pass with
     * {2,4} and fail with {2,3}.
     */
    public boolean isAllCorrect() {

        int expected = answerIndices.size();
        int actual = selectedAnswers.size();

        boolean selectionCountOkay = (expected == actual);
        if (selectionCountOkay) {

            for (Integer answerIndex : answerIndices) {
                if (answerIndex != null && !selectedAnswers.get(answerIndex)) {
                    return false;
                }
            }
        }
        return selectionCountOkay;
    }

    public void setEndDots(EndDotView[] endDots) {
        this.endDots = endDots;
    }

    /**
     * Adopts the given array as the live selection and draws a solid line for each true key whose
     * end dot exists; with touch disabled it also marks those end dots and this dot so the stored
     * state shows.
     */
    public void setStoredAnswer(SparseBooleanArray selections) {

        selectedAnswers = selections;

        if (selections != null && selections.size() > 0) {

            for (int i = 0; i < selections.size(); ++i) {

                int dotDataIndex = selections.keyAt(i);

                Boolean lineOn = selections.get(dotDataIndex);
                if (lineOn != null && lineOn) {
                    EndDotView dot = findDotByIndex(dotDataIndex);
                    if (dot != null) {
                        PointF target = dot.getCenter();
                        listener.addLine(new Line(getCenter(), target));
                        if (!touchEnabled) {
                            dot.setSelected(true);
                        }
                    }
                }
            }
            if (!touchEnabled) {
                setActivated(true);
            }
        }
    }

    // Shrinks this view along the smaller overlap with every other match dot it sits on.
    public void resolveOverlaps(MatchDotView[] others) {
        for (MatchDotView other : others) {
            if (overlaps(other)) {
                int vertical = verticalOverlap(other);
                int horizontal = horizontalOverlap(other);
                if (vertical < horizontal) {
                    shrinkHeight(vertical);
                } else {
                    shrinkWidth(horizontal);
                }
            }
        }
    }

    /**
     * Shows the expected answer: clears the user's picks, then selects and links every end dot
     * whose index is in answerIndices. Lines already on the listener are not removed here.
     */
    public void restoreSelection(EndDotView[] endDots) {

        clearSelection();
        setSelected(false);

        for (EndDotView dotView : endDots) {

            int index = dotView.getIndex();
            if (answerIndices.contains(index)) {
                listener.addLine(newLine(dotView.getCenter()));
                selectedAnswers.put(index, true);
                dotView.setSelected(true);
                setActivated(true);
            }
        }
    }

    /**
     * Must run before isAllCorrect or restoreSelection, both of which read answerIndices.
     */
    public void loadAnswerIndices() {
        answerIndices = QuizFormat.parseAnswerList(getQuizData());
    }

    /**
     * Flips one pairing: a selected index loses its line and key, an unselected one gains both;
     * removal matches because Line equality compares endpoints only.
     */
    public void toggleDot(EndDotView endDot) {

        final int index = endDot.getIndex();
        if (selectedAnswers.get(index, false)) {
            listener.removeLine(newLine(endDot.getCenter()));
            selectedAnswers.delete(index);
        } else {
            listener.addLine(newLine(endDot.getCenter()));
            selectedAnswers.put(index, true);
        }

        listener.invalidate();
        listener.submit(listener.getAnswer());
    }
}
