/*
 * A button that reveals the answers of quiz items inside the rectangle of its bound quiz. On click
 * it walks the other children of its parent and has each eligible QuizItemView inside that area
 * deselect without per-item events. It does this inside one store transaction, posts
 * AnswerGroupRevealed and hides itself. While attached to a window it also listens for
 * AnswerRevealed and hides once every item in the area reports a correct answer. bindReveal must
 * set the area first.
 */
package com.taldaro.viewer.answer;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.taldaro.database.AnsweredStore;
import com.taldaro.event.EventBus;
import com.taldaro.device.ScreenUtils;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.layer.ItemRect;
import com.taldaro.viewer.res.R;

import lib.xmlparser.LObject;

public class RevealButton extends ImageView implements View.OnClickListener {

    /**
     * Rectangle in the parent's coordinates, built from the quiz box plus offsets; it stays null
     * if the quiz has no revealanswer child.
     */
    private RectF area;

    public RevealButton(Context context) {
        super(context);
        // 2 dp of padding on every side, converted to pixels for this screen's density.
        int padding = ScreenUtils.dpToPxByDensityDpi(context, 2);
        setAdjustViewBounds(true);
        setPadding(padding, padding, padding, padding);
        setImageResource(R.drawable.reveal_icon);
        setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with unregistering on detach, so the subscriber gets events only
        // while on screen.
        EventBus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.unregister(this);
    }

    @Override
    public void onClick(View view) {
        ViewGroup layer = getQuizLayer();
        if (layer != null) {
            // All reveals are written in one store transaction. deselect(false) suppresses
            // per-item events, so AnswerGroupRevealed is posted once.
            AnsweredStore.getInstance(getContext()).beginTransaction2();
            int count = layer.getChildCount();
            for (int i = 0; i < count; ++i) {
                View childView = layer.getChildAt(i);
                if (!(childView instanceof QuizItemView)) continue;
                QuizItemView quizView = (QuizItemView) childView;
                // An item is eligible when it has answers to check, is either not scorable or has
                // Scorable "true", and lies wholly inside the area.
                if (quizView.canCheck() && (!quizView.isScorable() || quizView.isCorrect())
                        && quizView.isInside(area))
                    quizView.deselect(false);
            }
            AnsweredStore.getInstance(getContext()).endTransaction2(true);
            EventBus.post(new ViewerLayout.AnswerGroupRevealed());
        }
        // The button hides even when it has no parent layer.
        setVisibility(GONE);
    }

    private ViewGroup getQuizLayer() {
        ViewParent parent = getParent();
        return (parent instanceof ViewGroup) ? (ViewGroup) parent : null;
    }

    public boolean coversCorrectAnswers(ViewGroup layer) {
        int count = layer.getChildCount();
        // Starts true, so when no item lies inside the area the button counts as covered and hides
        // on the next AnswerRevealed.
        boolean result = true;
        for (int i = 0; i < count; i++) {
            View childView = layer.getChildAt(i);
            if (!(childView instanceof QuizItemView)) continue;
            QuizItemView quizView = (QuizItemView) childView;
            if (quizView.isInside(area) && !quizView.isAnswerCorrect()) result = false;
        }
        return result;
    }

    public void bindReveal(LObject quiz, ItemRect.Transform transform, int offsetTop, int offsetLeft) {
        // Without a revealanswer child neither the position nor the area changes.
        LObject revealObj = quiz.getChildObject("revealanswer");

        if (revealObj != null) {
            ItemRect revealBox = new ItemRect(revealObj, transform);
            ItemRect quizBox = new ItemRect(quiz, transform);

            // An invalid reveal box leaves the button where it is, but the area is still computed.
            if (revealBox.isValid())
                revealBox.applyTo(this);

            area = new RectF();
            // Clamping shifts the box rather than shrinking it. For example, quiz top -10 with
            // offset 4 gives top 0 and bottom 0 + height.
            area.top = Math.max(0.0F, quizBox.top + offsetTop);
            area.left = Math.max(0.0F, quizBox.left + offsetLeft);
            area.right = area.left + quizBox.width;
            area.bottom = area.top + quizBox.height;
        }
    }

    @com.squareup.otto.Subscribe
    public void onAnswerRevealed(ViewerLayout.AnswerRevealed event) {
        ViewGroup layer = getQuizLayer();
        if (layer != null && coversCorrectAnswers(layer))
            setVisibility(GONE);
    }
}
