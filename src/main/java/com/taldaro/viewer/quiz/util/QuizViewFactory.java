/*
 * Turns one parsed quiz element into its answer view and restores saved answers onto such views.
 * createView picks the view class from the element name, and some names are narrowed further by a
 * rect key or a choice attribute. It then applies the item rectangle, the resize and the page-type
 * sizing, in that order, to whatever it built. parseIndex and applyStoredAnswer are separate
 * helpers: one reads an item's position and the other replays a saved state.
 */
package com.taldaro.viewer.quiz.util;

import android.content.Context;

import com.taldaro.database.QuizAnswer;
import com.taldaro.viewer.layer.ItemRect;
import com.taldaro.viewer.layer.QuizLayer;
import com.taldaro.viewer.answer.CheckBoxAnswerView;
import com.taldaro.viewer.answer.CrosswordView;
import com.taldaro.viewer.answer.DotMatchView;
import com.taldaro.viewer.answer.DotMatchView2;
import com.taldaro.viewer.answer.McqView;
import com.taldaro.viewer.answer.McqView2;
import com.taldaro.viewer.answer.MultipleChoiceView;
import com.taldaro.viewer.answer.QuizItemView;
import com.taldaro.viewer.answer.ShortAnswerView;
import com.taldaro.viewer.answer.TextAnswerView;

import lib.xmlparser.LObject;

public class QuizViewFactory {

    private static final String CHOICE_TYPE_KEY = "ChoiceType";

    /** Builds the view matching the element name of {@code itemData} and initializes its geometry. */
    public static QuizItemView createView(Context context, QuizLayer quizLayer, LObject itemData, int order, ItemRect rect, int pageType) {
        QuizItemView quizView = null;
        switch (itemData.name) {
            case "woq":
                quizView = new TextAnswerView(context, order, rect.width, rect.height);
                break;
            case "saq":
                quizView = new ShortAnswerView(context, order, rect.width, rect.height);
                break;
            case "cdq":
                quizView = new DotMatchView(context, order);
                break;
            case "ddq":
                quizView = new DotMatchView2(context, order);
                break;
            // Two views share the "cbq" name, and the rect key decides between them; only
            // MultipleChoiceView also receives the quiz layer.
            case "cbq": {
                String key = ItemRect.getRectKey(itemData);
                if ("CheckRect".equals(key)) {
                    quizView = new MultipleChoiceView(context, quizLayer, order);
                } else if ("Rect".equals(key)) {
                    quizView = new CheckBoxAnswerView(context, order);
                }
                break;
            }
            case "mcq":
                // Only an exact "custom" value selects McqView; a missing ChoiceType or any other
                // value falls through to McqView2.
                if (itemData.getValue(CHOICE_TYPE_KEY) != null && itemData.getValue(CHOICE_TYPE_KEY).equals("custom")) {
                    quizView = new McqView(context, order, rect.width, rect.height);
                } else {
                    quizView = new McqView2(context, order, rect.width, rect.height);
                }
                break;
            case "cwq":
                quizView = new CrosswordView(context, order);
                break;
        }
        rect.applyTo(quizView);
        quizView.onResize(rect.width, rect.height);
        quizView.applySize(pageType, rect.width, rect.height);
        return quizView;
    }

    /** Reads the {@code Index} attribute from {@code xml}, or -1 if missing. */
    public static int parseIndex(LObject xml) {
        // A null xml, a missing Index and an empty Index all give -1; a non-numeric value still
        // reaches parseInt and throws NumberFormatException.
        if (xml == null || xml.getValue("Index") == null || xml.getValue("Index").isEmpty()) {
            return -1;
        }
        return Integer.parseInt(xml.getValue("Index"));
    }

    /** Restores a stored answer onto {@code view} and shows the result if correct. */
    public static void applyStoredAnswer(QuizItemView view, QuizAnswer stored, boolean showResult) {
        if (view == null || stored == null) {
            return;
        }
        // The saved answer string is always restored. A correct result then shows its result,
        // while an incorrect one has its selection cleared only when showResult is true and
        // otherwise stays as restored.
        view.setStoredAnswer(stored.quizAnswer);
        if (stored.quizResult) {
            view.showResult();
        } else if (showResult) {
            view.clearSelection();
        }
    }
}
