/*
 * Static helpers that tie quiz items to exercise markers through geometry and the view hierarchy,
 * and run the submit, reveal and reset flows against GradebookDao. Markers sharing an exercise id
 * are found per QuizLayer, and an item belongs to a marker when its bounds lie inside the marker's
 * rectangle. The control bar keeps the resulting item list and passes it back into the answer
 * checks and flows here. Submitting scores the items and posts a ToggleEvent, revealing disables
 * them and posts a TextEvent, and resetting stores state 0 and re-enables them.
 */
package com.taldaro.viewer.answer.controls;

import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.taldaro.database.GradebookDao;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.answer.ExerciseMarker;
import com.taldaro.viewer.answer.QuizItemView;
import com.taldaro.viewer.event.ViewerEvent;
import com.taldaro.viewer.layer.QuizLayer;
import com.taldaro.viewer.main.BookContainer;

import java.util.ArrayList;
import java.util.List;

public class QuizHelper {

    /**
     * Climbs the parents, starting above viewParent, to the first BookContainer and asks it for
     * the exercise's markers; returns null, not an empty list, when no such ancestor exists.
     */
    public static List<ExerciseMarker> findQuizList(String exerciseId, ViewGroup viewParent) {
        List<ExerciseMarker> list = null;
        ViewGroup child = viewParent;

        while (child instanceof ViewGroup) {
            child = child.getParent() instanceof ViewGroup ? (ViewGroup) child.getParent() : null;

            if (child instanceof BookContainer) {
                list = ((BookContainer) child).search(exerciseId);
                break;
            }
        }

        return list;
    }

    /**
     * Shows results only for answered items, but saves a result and adds the score for every item;
     * item scores of 1, 0 and 2 give 3.
     */
    private static int scoreAll(List<QuizItemView> quizItems) {
        int score = 0;

        for (QuizItemView item : quizItems) {
            if (item.isAnswered()) {
                item.showResult();
            }

            item.saveResult(true);

            score += item.getScore();
        }

        return score;
    }

    public static void resetExercise(String exerciseId, GradebookDao progressStore, List<QuizItemView> quizItems) {
        progressStore.setExerciseState(exerciseId, 0);

        for (QuizItemView item : quizItems) {
            item.reset();
            item.enable();
        }
    }

    /**
     * Returns an empty list for a null layer or null id; only direct children of the layer are
     * examined.
     */
    public static List<ExerciseMarker> collectExercises(String exerciseId, QuizLayer layer) {
        List<ExerciseMarker> markers = new ArrayList<>();

        if (null != layer) {
            for (int index = 0; index < layer.getChildCount(); index++) {
                View child = layer.getChildAt(index);

                if (child instanceof ExerciseMarker) {
                    ExerciseMarker marker = (ExerciseMarker) child;

                    if (null != exerciseId && exerciseId.equals(marker.getExerciseId())) {
                        markers.add(marker);
                    }
                }
            }

        }

        return markers;
    }

    public static List<QuizItemView> collectItemsAt(QuizLayer layer, ExerciseMarker marker) {
        List<QuizItemView> items = new ArrayList<>();

        // Uses the layout-params size, unlike findExerciseAt, which uses the laid-out size; a
        // marker at (10, 20) with params 100 by 50 gives a rectangle from (10, 20) to (110, 70).
        ViewGroup.LayoutParams params = marker.getLayoutParams();
        RectF itemRect = new RectF(
                marker.getX(),
                marker.getY(),
                marker.getX() + params.width,
                marker.getY() + params.height
        );

        for (int index = 0; index < layer.getChildCount(); index++) {
            View child = layer.getChildAt(index);

            if (child instanceof QuizItemView) {
                QuizItemView option = (QuizItemView) child;

                if (option.isInside(itemRect)) {
                    items.add(option);
                }
            }
        }

        return items;
    }

    public static List<QuizItemView> collectItems(List<ExerciseMarker> exerciseDraws) {
        List<QuizItemView> quizItems = new ArrayList<>();

        for (ExerciseMarker draw : exerciseDraws) {
            QuizLayer quizLayer = findLayer(draw);

            if (null != quizLayer) {
                quizItems.addAll(collectItemsAt(quizLayer, draw));
            }
        }

        return quizItems;
    }

    /**
     * Returns the first marker, in child order, whose laid-out bounds contain the item, or null
     * when none does.
     */
    public static ExerciseMarker findExerciseAt(QuizLayer layer, QuizItemView item) {
        ExerciseMarker currentMarker = null;

        for (int index = 0; index < layer.getChildCount(); index++) {
            View child = layer.getChildAt(index);

            if (child instanceof ExerciseMarker) {
                RectF itemRect = new RectF(
                        child.getX(),
                        child.getY(),
                        child.getX() + child.getWidth(),
                        child.getY() + child.getHeight()
                );

                if (item.isInside(itemRect)) {
                    currentMarker = (ExerciseMarker) child;
                    break;
                }
            }
        }

        return currentMarker;
    }

    /**
     * Smallest order strictly greater than currentOrder; for orders 1, 3 and 5 with current 3 it
     * returns 5, and with none greater it returns Integer.MAX_VALUE.
     */
    public static int nextOrder(int currentOrder, List<ExerciseMarker> markers) {
        int nextOrder = Integer.MAX_VALUE;

        for (ExerciseMarker item : markers) {
            if (currentOrder < item.getOrder() && nextOrder > item.getOrder()) {
                nextOrder = item.getOrder();
            }
        }

        return nextOrder;
    }

    /**
     * Largest order strictly below currentOrder; for orders 1, 3 and 5 with current 3 it returns
     * 1, and with none lower it returns Integer.MIN_VALUE.
     */
    public static int previousOrder(int currentOrder, List<ExerciseMarker> markers) {
        int prevOrder = Integer.MIN_VALUE;

        for (ExerciseMarker item : markers) {
            if (currentOrder > item.getOrder() && prevOrder < item.getOrder()) {
                prevOrder = item.getOrder();
            }
        }

        return prevOrder;
    }

    /**
     * Nearest QuizLayer ancestor of the marker, or null when the chain of ViewGroup parents ends
     * without one.
     */
    public static QuizLayer findLayer(ExerciseMarker exerciseMarker) {
        QuizLayer currentLayer = null;

        ViewGroup view = exerciseMarker;
        while (null != view) {
            view = view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;

            if (view instanceof QuizLayer) {
                currentLayer = (QuizLayer) view;
                break;
            }
        }

        return currentLayer;
    }

    /**
     * True as soon as one item is answered or holds an answer; an empty list gives false.
     */
    public static boolean hasAnyAnswerable(List<QuizItemView> items) {
        for (QuizItemView item : items) {
            if (item.isAnswered() || item.hasAnswer()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both id and order must match; TextUtils.equals also treats two null ids as equal.
     */
    public static boolean hasExercise(String exerciseId, int order, QuizLayer layer) {
        boolean hasExercise = false;

        if (null == layer) {
            return false;
        }

        for (int index = 0; index < layer.getChildCount(); index++) {
            View child = layer.getChildAt(index);

            if (child instanceof ExerciseMarker) {
                ExerciseMarker marker = (ExerciseMarker) child;

                if (TextUtils.equals(exerciseId, marker.getExerciseId()) && order == marker.getOrder()) {
                    hasExercise = true;
                    break;
                }
            }
        }

        return hasExercise;
    }

    /**
     * Only orders are compared, so the marker itself never counts as later, and an empty list
     * gives false.
     */
    public static boolean hasLaterExercise(ExerciseMarker marker, List<ExerciseMarker> markers) {
        boolean hasLater = false;

        for (ExerciseMarker item : markers) {
            if (marker.getOrder() < item.getOrder()) {
                hasLater = true;
                break;
            }
        }

        return hasLater;
    }

    /**
     * Mirrors hasLaterExercise with the comparison reversed.
     */
    public static boolean hasEarlierExercise(ExerciseMarker marker, List<ExerciseMarker> markers) {
        boolean hasEarlier = false;

        for (ExerciseMarker item : markers) {
            if (marker.getOrder() > item.getOrder()) {
                hasEarlier = true;
                break;
            }
        }

        return hasEarlier;
    }

    /**
     * Only items for which isCorrect holds must be submittable; an empty list passes.
     */
    public static boolean allAnswersValid(List<QuizItemView> quizItems) {
        for (QuizItemView item : quizItems) {
            if (item.isCorrect() && !item.isSubmittable()) {
                return false;
            }
        }
        return true;
    }

    public static boolean allAnswered(List<QuizItemView> quizItems) {
        for (QuizItemView item : quizItems) {
            // If there is any unchecked answer, it is not answered last time.
            boolean notCheckedAnswer = item.isAnswered() && !item.isChecked();
            // If there is no answer in correct answer, it is not answered last time.
            boolean leftCorrectAnswer = item.isCorrect() && !item.isAnswered();

            if (notCheckedAnswer || leftCorrectAnswer) {
                return false;
            }
        }

        return true;
    }

    /**
     * Items for which isCorrect is false are skipped, so an empty list counts as all correct.
     */
    public static boolean allAnswersCorrect(List<QuizItemView> quizItems) {
        for (QuizItemView item : quizItems) {
            if (item.isCorrect() && !item.isAnswerCorrect()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares by identity, so a distinct item that is merely equal does not match; a null or
     * empty list gives false.
     */
    public static boolean containsItem(List<QuizItemView> items, QuizItemView item) {
        if (null != items && items.size() > 0) {
            for (QuizItemView eachItem : items) {
                if (eachItem == item) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void showExerciseSolution(String exerciseId, GradebookDao progressStore, List<QuizItemView> quizItems) {
        // The reveal is stored before the items change, and the TextEvent is posted only after
        // every item has been cleared, saved, deselected and disabled.
        progressStore.revealExercise(exerciseId);

        for (QuizItemView item : quizItems) {
            item.setSelected(true);
            item.clearSelection();
            item.saveResult(false);
            item.deselect(false);
            item.setSelected(false);
            item.disable();
        }

        EventBus.post(new ViewerEvent.TextEvent(exerciseId));
    }

    public static void submitExercise(String exerciseId, GradebookDao progressStore, List<QuizItemView> quizItems) {
        // isRevealed is read after the submission is stored, so the event carries the current
        // reveal flag together with the total from scoreAll.
        progressStore.submitExercise(exerciseId);

        EventBus.post(new ViewerEvent.ToggleEvent(exerciseId, scoreAll(quizItems), progressStore.isRevealed(exerciseId)));
    }

}
