/*
 * Dot-sequence quiz item where the learner taps dots in order, and each tap either extends or
 * trims a chain drawn as lines between dot centers. bindQuiz builds the dot views and then totals
 * their sequence sizes, so addDots must run before loadAnswers. Every tap updates chosen, current
 * and the line layer together, then submits the encoded index list. While active is set by
 * select(), taps are ignored and the answer button can replace the chain with the correct one.
 */
package com.taldaro.viewer.answer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taldaro.event.EventBus;
import com.taldaro.viewer.ui.link.Line;
import com.taldaro.viewer.ui.link.PlainLineLayer;
import com.taldaro.viewer.ui.link.SequenceDotView;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.layer.ItemRect.Transform;
import com.taldaro.viewer.quiz.util.QuizFormat;
import com.taldaro.viewer.quiz.util.QuizViewUtils;

import java.util.ArrayList;
import java.util.Iterator;

import lib.xmlparser.LObject;

@SuppressLint("ViewConstructor")
public class DotMatchView2 extends QuizItemView implements View.OnClickListener {
	public static final String TAG = "ddq";

	private SequenceDotView[] dots;
	private SequenceDotView current;
	/**
	 * Dots in tap order; position i is checked against sequence number i + 1, and the encoded
	 * indices form the answer string.
	 */
	private ArrayList<SequenceDotView> chosen;
	private final PlainLineLayer lines;

	/**
	 * Sum of every dot's sequence size, set by loadAnswers; a correct answer needs exactly this
	 * many chosen dots.
	 */
	private int sequenceTotal;
	private final View answerButton;

	/**
	 * Set by select() and cleared by unselect(); while true, onClick ignores dot taps.
	 */
	private boolean active;

	public DotMatchView2(Context context, int type) {
		super(context, type);

		sequenceTotal = 0;
		active = false;

		// A ViewGroup skips onDraw by default, so without this the line layer would never be
		// painted.
		setWillNotDraw(false);
		lines = new PlainLineLayer();
		chosen = new ArrayList<>();

		answerButton = QuizViewUtils.createResultImage(context, this);
		answerButton.setVisibility(GONE);
		answerButton.setSaveEnabled(false);
		addView(answerButton);
	}


	/**
	 * Appends the dot unless it is the current one, activates the previous dot and links the two.
	 * The newest dot itself stays unactivated, so tapping it again reaches this method and changes
	 * nothing.
	 */
	private void select(final SequenceDotView dot) {
		if (current == null || current.getIndex() != dot.getIndex()) {
			chosen.add(dot);

			if (current != null) {
				current.setActivated(true);
				addLine(new Line(current.getCenter(), dot.getCenter(), isChainValid()));
			}

			submit(getAnswer());
		}

	}


	/**
	 * For chain A,B,C,D, touching B leaves A,B, deactivates C and D, and removes lines B-C and
	 * C-D. Touching a first dot clears the stored answer instead of resubmitting.
	 */
	private void deselect(final SequenceDotView dot) {
		Iterator<SequenceDotView> it = chosen.iterator();

		// Drops every dot chained after the touched one, together with its line
		SequenceDotView p = null, q;
		while (it != null && it.hasNext()) {
			q = it.next();
			if (p != null) {
				it.remove();
				q.setActivated(false);
				removeLine(new Line(p.getCenter(), q.getCenter()));
			}
			else if (q == null || q.getIndex() != dot.getIndex()) {
				continue;
			}
			p = q;
		}

		if (dot.isFirst()) {
			clearStoredAnswer();
		}
		else {
			submit(getAnswer());
		}
	}



	/**
	 * True only for a non-empty chain in answer order; with A correct at 1 and B not correct at 2,
	 * chain A,B gives false for the line to B.
	 */
	private boolean isChainValid() {
		boolean valid = false;

		if (chosen != null && chosen.size() > 0) {
			valid = true;
		}

		for (int i = 0; valid && i < chosen.size(); ++i) {
			valid = chosen.get(i).isAnswer(i + 1);
		}

		return valid;
	}


	private void onAnswerButtonClick(View view) {
		if (active) {
			deselect(true);
		}
	}


	private void markCurrent(final SequenceDotView drag) {
		if (current != null && current.getIndex() != drag.getIndex()) {
			current.setSelected(false);
		}
		this.current = drag;
		drag.setSelected(true);
	}



	@Override
	public void bindQuiz(LObject quiz, Transform transform) {
		super.bindQuiz(quiz, transform);

		addDots(quiz.getChildArray("dot"), transform);
		loadAnswers();
	}


	/**
	 * Bounds and the answer button use the current x and y, so they must be read before setX and
	 * setY reset them to zero.
	 */
	@Override
	public void onResize(int pageWidth, int pageHeight) {
		setBounds(getX(), getY(), pageWidth, pageHeight);
		placeView(answerButton, getX(), getY(), pageWidth, pageHeight);
		setX(0.0f);
		setY(0.0f);
		setLayoutParams(new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));

	}



	@Override
	public void applySize(int drawWidth, int drawHeight, int strokeWidth) {
		// DO NOTHING
	}


	@Override
	public void submit(String quizResponse) {
		super.submit(quizResponse);
		EventBus.post(new ViewerLayout.TextHolder(this));
	}


	/**
	 * Only dots reporting isFirst start enabled, so a chain must begin at one of them until
	 * onClick unlocks the rest.
	 */
	public void addDots(ArrayList<LObject> dotListNode, Transform transform) {
		if (dotListNode != null && dotListNode.size() > 0) {
			dots = new SequenceDotView[dotListNode.size()];
			for (int i = 0; i < dotListNode.size(); ++i) {
				dots[i] = new SequenceDotView(getContext());
				dots[i].load(dotListNode.get(i), transform);
				dots[i].setOnClickListener(this);
				dots[i].setEnabled(dots[i].isFirst());
				addView(dots[i]);
			}
		}
	}


	public void addLine(Line line) {
		if (lines != null) {
			lines.addLine(line);
		}
		invalidate();
	}


	public void clearLines() {
		if (lines != null) {
			lines.clear();
		}
		invalidate();
	}


	public void enableAll() {
		for (SequenceDotView dot : dots) {
			dot.setEnabled(true);
		}
	}


	public void removeLine(Line line) {
		if (lines != null) {
			lines.removeLine(line);
		}
		invalidate();
	}


	/**
	 * Each dot whose index matches a stored value is activated, appended and linked from the
	 * previous one, and only the dot for the last value ends selected. Parsing stops at the first
	 * non-numeric value and keeps what was already restored.
	 */
	public void restoreSelection(String[] dots) {
		for (int i = 0; i < dots.length; ++i) {
			try {
				int dotIndex = Integer.parseInt(dots[i]);
				for (SequenceDotView dot : this.dots) {
					if (dot.getIndex() == dotIndex) {
						dot.setActivated(true);
						dot.setSelected(i + 1 == dots.length);
						chosen.add(dot);
						if (current != null) {
							addLine(new Line(
								current.getCenter(), dot.getCenter(), isChainValid()));
						}
						current = dot;
					}
				}
			} catch (NumberFormatException e) {
				break;
			}
		}
	}


	@Override
	public void reset() {
		super.reset();

		chosen = new ArrayList<>();
		current = null;

		for (SequenceDotView dot : dots) {
			dot.setActivated(false);
			dot.setSelected(false);
			dot.setEnabled(dot.isFirst());
		}

		clearLines();
		EventBus.post(new ViewerLayout.TextHolder(this));
	}


	@Override
	public void disable() {
		if (dots != null && dots.length != 0)
			for (SequenceDotView dot : dots) {
				dot.setEnabled(false);
			}
	}

	@Override
	public boolean canCheck() {
		return true;
	}


	@Override
	public String getAnswer() {
		return QuizFormat.encodeIndexList(chosen);
	}


	@Override
	public void enable() {
		if (dots != null && dots.length != 0)
			for (SequenceDotView dot : dots) {
				dot.setEnabled(true);
			}
	}


	@Override
	public boolean hasAnswer() {
		return !TextUtils.isEmpty(getAnswer());
	}


	/**
	 * Touching an unselected first dot unlocks all dots. An activated dot trims the chain after
	 * it, and any other dot extends the chain; the touched dot then becomes current.
	 */
	@Override
	public void onClick(View view) {
		if (active) {
			return;
		}

		if (view instanceof SequenceDotView) {
			SequenceDotView touched = (SequenceDotView) view;
			if (touched.isFirst() && !touched.isSelected()) {
				enableAll();
			}

			if (touched.isActivated()) {
				deselect(touched);
			}
			else {
				select(touched);
			}

			markCurrent(touched);
		}
	}



	@Override
	public void onDraw(Canvas canvas){
		// onDraw runs before the children are drawn, so the lines appear beneath the dots.
		super.onDraw(canvas);
		if (lines != null)
			lines.draw(canvas);
	}



	/**
	 * With isCorrect returning true in this class, a tablet needs at least sequenceTotal chosen
	 * dots, and other devices always report answered.
	 */
	@Override
	public boolean isAnswered() {
		// This block handle Tablet model only.
		boolean allFixed = (sequenceTotal <= chosen.size());
		if (QuizViewUtils.isTablet) {
			return isScorable() ? (isCorrect() && allFixed) : allFixed;
		}

		return isScorable() ? isCorrect() : true;
	}


	/**
	 * index++ is evaluated before the argument, so get(0) is checked with isAnswer(1), get(1) with
	 * isAnswer(2), and so on. A chain of any length other than sequenceTotal fails at once.
	 */
	@Override
	public boolean isAnswerCorrect() {
		boolean answerCorrect = sequenceTotal == chosen.size();

		int index = 0;
		while (answerCorrect && index < sequenceTotal) {
			answerCorrect = chosen.get(index++).isAnswer(index);
		}
		return answerCorrect;
	}



	@Override
	public boolean isCorrect() {
		return true;
	}


	/**
	 * The parent's padding serves as the page offset for each dot's check. Without a ViewGroup
	 * parent the result is false; with no dots it is true.
	 */
	@Override
	public boolean isInside(RectF activityBound) {
		int currentPageLeft = 0;
		int currentPageTop = 0;
		if (getParent() != null && getParent() instanceof ViewGroup) {
			currentPageLeft = ((ViewGroup) getParent()).getPaddingLeft();
			currentPageTop = ((ViewGroup) getParent()).getPaddingTop();
		} else {
			return false;
		}

		if (dots != null) {
			for (SequenceDotView dot : dots) {
				if (!dot.isInside(activityBound, currentPageLeft, currentPageTop)) {
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * Restores only when the first CSV value parses as a number; otherwise the stack trace is
	 * printed and nothing changes.
	 */
	@Override
	public void setStoredAnswer(String answerString) {
		String[] values = QuizFormat.splitCsv(answerString);

		if (values != null && values.length > 0) {
			try {
				Integer.parseInt(values[0]);
				enableAll();
				restoreSelection(values);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}




	/**
	 * With isCorrect true here, the answer button appears whenever the current chain is not the
	 * correct sequence.
	 */
	@Override
	public void select() {
		if (!isScorable() || isCorrect()) {
			if (!isAnswerCorrect()) {
				answerButton.setVisibility(VISIBLE);
				answerButton.setOnClickListener(this::onAnswerButtonClick);
			}
			clearSelection();
		}

		active = true;
	}


	/**
	 * After reset, positions 1 to sequenceTotal are scanned in order, and every dot answering a
	 * position is appended, activated, enabled and linked. Lines go straight to the layer, so a
	 * single invalidate follows. The AnswerRevealed event is posted only when asLayoutE is set.
	 */
	@Override
	public void deselect(boolean asLayoutE) {
		reset();

		for (int i = 1; i <= sequenceTotal; ++i) {
			for (SequenceDotView dot : dots) {
				if (dot.isAnswer(i)) {
					chosen.add(dot);
					if (lines != null && current != null) {
						lines.addLine(new Line(
							current.getCenter(), dot.getCenter(), isChainValid()));
					}
					current = dot;

					current.setActivated(true);
					current.setEnabled(true);
				}
			}
		}

		if (current != null) {
			current.setSelected(true);
		}

		invalidate();
		submit(getAnswer());

		answerButton.setVisibility(GONE);
		if (asLayoutE) {
			EventBus.post(new ViewerLayout.AnswerRevealed());
		}
	}


	@Override
	public void unselect() {
		answerButton.setVisibility(GONE);
		answerButton.setOnClickListener(null);

		active = false;
	}


	@Override
	public void loadAnswers() {
		if (dots != null) {
			sequenceTotal = 0;

			for (SequenceDotView dot : dots) {
				sequenceTotal += dot.getSequenceSize();
			}
		}
	}


}
