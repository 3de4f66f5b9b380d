/*
 * Shows a button that slides up near the bottom-left corner when the shown page or spread has
 * questions. It switches between a check look and a checked look for each page. Check states are
 * stored per page in a SparseArray and mirrored in the view tag, which getCheckState falls back
 * to. Clicks, LayoutEmpty events and IntRange events update the stored state. Positions are
 * computed 800 ms after each layout change, and until then slideIn keeps the view invisible. The
 * minimized flag, set by the read-minimize events, makes slideIn use the higher of its two rest
 * positions.
 */
package com.taldaro.viewer.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatButton;

import com.taldaro.util.SoundPlayer;
import com.taldaro.event.EventBus;
import com.taldaro.device.ScreenUtils;
import com.taldaro.viewer.R;
import com.taldaro.viewer.cache.BookPageIndex;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.event.ViewerHints;
import com.taldaro.viewer.event.ViewerLayout;

public class QuizTool extends AppCompatButton implements View.OnClickListener {
	private static final int ANIM_DURATION_MS = 280;

	public QuizTool(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		pageInfo = PageCache.getInstance(context);
		checkStates = new SparseArray<>();
		minimized = false;
	}

	/**
	 * State given to the last slideIn or slideOut. onPageSelected uses it to decide whether to
	 * slide.
	 */
	private int lastState = 1;
	private PageCache pageInfo;
	private float anchorX;
	private float baseY;
	private float bottomY;
	private int currentPage = 0;
	private SparseArray<Integer> checkStates;
	private boolean minimized;
	private boolean positioned;
	private float leftX;
	private float startX;
	private float topY;
	private boolean shown;

	/**
	 * The per-page map takes precedence over the Integer tag, which every setCheckState call
	 * writes; a page without quizzes in the map (-1, the spread's other page may have them) falls
	 * back to the tag. The result is -1 only when neither holds a value, and -1 matches no case in
	 * setCheckState or onClick.
	 */
	private int getCheckState(int page) {
		Object tag = getTag();
		if (checkStates != null && checkStates.get(page, -1) != -1) {
			return checkStates.get(page);
		} else {
			return tag != null && tag instanceof Integer ? (int) tag : -1;
		}
	}

	private void hide() {
		// A slideIn since the slideOut keeps the button.
		if (!shown) setVisibility(View.GONE);
	}

	private void applyPositionDelayed() {
		updatePosition();
	}

	/**
	 * With bottom 1920, a 100-pixel height and a 24-pixel margin, baseY = 1920, just below the
	 * bottom edge and used as the hidden spot. bottomY = 1920 − 100 − 24 = 1796, and topY = 1696,
	 * one button height higher. If slideIn ran earlier and left the view invisible, it is shown
	 * now and placed again 160 ms later.
	 */
	private void initPosition(int l, int b) {
		positioned = true;
		final float margin = getResources().getDimension(R.dimen.menu_margin);
		anchorX = l + margin;
		leftX = anchorX;
		startX = leftX;
		baseY = b;
		bottomY = baseY - getHeight() - getResources().getDimension(R.dimen.menu_margin);
		topY = bottomY - getHeight();
		updatePosition();
		if (getVisibility() == View.INVISIBLE && shown) {
			setVisibility(View.VISIBLE);
			postInvalidate();
			postDelayed(this::applyPositionDelayed, 160);
		}
	}

	private void storeCheckState(int page, int state) {
		if (checkStates != null) {
			checkStates.put(page, state);
		}
	}

	private void updatePosition() {
		if (minimized) {
			setX(anchorX);
			setY(shown ? topY : baseY);
		} else {
			setX(anchorX);
			setY(shown ? bottomY : baseY);
		}
	}

	/**
	 * 2 and 3 both show the checked look, and 1 shows the check look. Any other value leaves the
	 * look unchanged but is still written to the tag.
	 */
	private void setCheckState(int answerState) {
		switch (answerState) {
			case 2:
			case 3: {
				setBackgroundResource(R.drawable.btn_quiz_checked);
				setText(R.string.quiz_checked);
				break;
			}
			case 1: {
				setBackgroundResource(R.drawable.btn_quiz_check);
				setText(R.string.quiz_check);
				break;
			}
		}
		setTag(answerState);
	}

	/**
	 * The view becomes GONE once the 280 ms slide has had time to finish, unless slideIn came
	 * first.
	 */
	public void slideOut(int state) {
		lastState = state;
		shown = false;
		animate().y(baseY)
				.setInterpolator(new DecelerateInterpolator())
				.setDuration(ANIM_DURATION_MS);
		postDelayed(this::hide, ANIM_DURATION_MS);
	}

	/**
	 * Pages are zero-based and BookPageIndex is asked with one added, so page 4 looks up 5. When
	 * step-one is false, the aligned page and the aligned next page are both checked, and either
	 * one having questions is enough.
	 */
	public boolean hasQuestion(int page) {
		if (pageInfo.isStepOne()) {
			return BookPageIndex.hasQuestions(page + 1);
		} else {
			int mainPage = pageInfo.alignPageIndex(page);
			int subPage = pageInfo.alignNextIndex(page + 1);
			return BookPageIndex.hasQuestions(mainPage + 1) || BookPageIndex.hasQuestions(subPage + 1);
		}
	}

	public void onLayoutChanged(int l, int t, int r, int b) {
		// Positions use only the left and bottom bounds, and are computed 800 ms after this call.
		postDelayed(() -> initPosition(l, b), 800);
	}

	/**
	 * Slides only in states 1, 2 or 4 and only on screens that are not normal size. The check look
	 * is refreshed for the new page every time.
	 */
	public void onPageSelected(int page) {
		currentPage = page;
		if ((1 == lastState ||
				4 == lastState ||
				2 == lastState) && !ScreenUtils.isNormalScreenSize(getContext())) {
			if (hasQuestion(page)) {
				slideIn(lastState);
			} else {
				slideOut(lastState);
			}
		}
		setCheckState(getCheckState(page));
	}

	/**
	 * Before initPosition has run, the view becomes INVISIBLE and animates toward zero targets out
	 * of sight. State 4 or the minimized flag chooses topY; otherwise bottomY is used.
	 */
	public void slideIn(int state) {
		lastState = state;
		shown = true;
		setVisibility(positioned ? View.VISIBLE : View.INVISIBLE);
		if (4 == state || minimized) {
			animate()
					.x(anchorX)
					.y(topY)
					.setInterpolator(new DecelerateInterpolator())
					.setDuration(ANIM_DURATION_MS);
		} else {
			animate()
					.x(anchorX)
					.y(bottomY)
					.setInterpolator(new DecelerateInterpolator())
					.setDuration(ANIM_DURATION_MS);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		EventBus.register(this);
	}

	@Override
	public void onClick(View v) {
		// Check (1) becomes checked (2) and plays a sound, and checked (2 or 3) goes back to 1.
		// Each change is stored for the current page and announced on the bus. A -1 state does
		// nothing.
		int checkState = getCheckState(currentPage);
		switch (checkState) {
			case 1: {
				setCheckState(2);
				storeCheckState(currentPage, 2);
				SoundPlayer.playSound(getContext(), R.raw.check_sound);
				EventBus.post(new ViewerLayout.LayoutFlagB());
				break;
			}
			case 2:
			case 3: {
				setCheckState(1);
				storeCheckState(currentPage, 1);
				EventBus.post(new ViewerLayout.LayoutFlagA());
				break;
			}
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventBus.unregister(this);
	}

	@com.squareup.otto.Subscribe
	public void onReadMinimizeButtonGone(ViewerHints.ReadMinimizeButtonGone event) {
		minimized = false;
	}

	@com.squareup.otto.Subscribe
	public void onReadMinimizeButtonVisible(ViewerHints.ReadMinimizeButtonVisible event) {
		minimized = true;
	}

	@com.squareup.otto.Subscribe
	public void onSetCheckable(ViewerLayout.LayoutEmpty event) {
		storeCheckState(currentPage, 1);
		setCheckState(1);
	}

	@com.squareup.otto.Subscribe
	public void onUpdateCheckState(ViewerLayout.IntRange range) {
		// range.min is the page and range.max the state. The value is always stored, but the look
		// changes only if that page is currently shown.
		storeCheckState(range.min, range.max);
		if (pageInfo != null && pageInfo.isShownPage(range.min)) {
			setCheckState(range.max);
		}
	}
}
