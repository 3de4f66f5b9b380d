/*
 * Places the menu buttons and moves them between a collapsed point half below the bottom edge and
 * an arc above it. It also switches ReadTool, PenTool and QuizTool for the same numbered states
 * that MainMenu tracks. layout computes every position from the container bounds and must run
 * before any other method reads them. Transitions set state first, animate with
 * ViewPropertyAnimator, and post follow-up work 320 ms later. The posted callbacks read state when
 * they run, so another transition within 320 ms changes what they do. The quiz button slides in or
 * out depending on whether the current page has questions, except in blind mode.
 */
package com.taldaro.viewer.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;

import com.taldaro.device.ScreenUtils;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.R;
import com.taldaro.viewer.pen.PenTool;
import com.taldaro.viewer.read.ReadTool;

public class MenuController {
	/**
	 * Used both as a 120 ms start delay and as a 120 ms duration in the staggered arc animations.
	 */
	private static final int positionButtons = 120;
	private static final int TIMER_ANIM_MS = 160;
	private static final int READ_ANIM_MS = 200;
	private static final int CAPTURE_ANIM_MS = 240;
	private static final float NORMAL_SCALE = 1f;
	private static final float TOGGLE_SCALE = 1.2f;
	private static final int ANIM_DURATION_MS = 320;
	private static final int STAGGER_MS = 80;
	private float expandedX;
	private float collapsedX;
	/**
	 * radius36X/Y and radius72X/Y are the horizontal and vertical offsets of the arc points at 36°
	 * and 72° from the horizontal, set in layout.
	 */
	private float radius;
	private float radius36X;
	private float radius36Y;
	private float radius72X;
	private float radius72Y;
	private float collapsedY;
	private float centerX;
	private float expandedY;
	private int page;
	/**
	 * Holds the same values as MainMenu's menuState and starts at 1.
	 */
	private int state = 1;
	private Context context;
	private Button backButton;
	private Button toggleButton;
	private View memoButton;
	private View captureButton;
	private View settingsButton;
	private View timerButton;
	private View readButton;
	private View recordButton;
	private ReadTool readTool;
	private PenTool penTool;
	private QuizTool quizTool;

	public MenuController(View container) {
		context = container.getContext();
		backButton = (Button) container.findViewById(R.id.menu_back);
		backButton.setSaveEnabled(false);
		toggleButton = (Button) container.findViewById(R.id.menu_toggle);
		memoButton = container.findViewById(R.id.menu_memo);
		captureButton = container.findViewById(R.id.menu_capture);
		settingsButton = container.findViewById(R.id.menu_settings);
		timerButton = container.findViewById(R.id.menu_timer);
		readButton = container.findViewById(R.id.menu_read);
		recordButton = container.findViewById(R.id.menu_record);
		readTool = (ReadTool) container.findViewById(R.id.read_tool);
		penTool = (PenTool) container.findViewById(R.id.pen_tool);
		quizTool = (QuizTool) container.findViewById(R.id.quiz_tool);
		// The collapsed toggle is drawn at 1.2 times its size. expand shrinks it to 1, and
		// animateCollapse restores 1.2.
		toggleButton.setScaleX(TOGGLE_SCALE);
		toggleButton.setScaleY(TOGGLE_SCALE);
	}

	/**
	 * Each arc button starts 80 ms after the previous one and runs 80 ms shorter, so every one
	 * ends at 320 ms: capture 80 + 240, settings 120 + 200, timer 160 + 160, read 200 + 120,
	 * record 240 + 80. hideMenuButtons is posted for that same moment.
	 */
	private void animateCollapse() {
		toggleButton.animate().y(collapsedY).scaleY(TOGGLE_SCALE).scaleX(TOGGLE_SCALE).rotation(0).setDuration(ANIM_DURATION_MS);
		backButton.animate().x(collapsedX).setInterpolator(new DecelerateInterpolator()).setDuration(ANIM_DURATION_MS);
		memoButton.animate().y(collapsedY).x(centerX).setDuration(ANIM_DURATION_MS);
		captureButton.animate().y(collapsedY).x(centerX).setStartDelay(STAGGER_MS).setDuration(CAPTURE_ANIM_MS);
		settingsButton.animate().y(collapsedY).x(centerX).setStartDelay(positionButtons).setDuration(READ_ANIM_MS);
		timerButton.animate().y(collapsedY).x(centerX).setStartDelay(TIMER_ANIM_MS).setDuration(TIMER_ANIM_MS);
		readButton.animate().y(collapsedY).x(centerX).setStartDelay(READ_ANIM_MS).setDuration(positionButtons);
		recordButton.animate().y(collapsedY).x(centerX).setStartDelay(CAPTURE_ANIM_MS).setDuration(STAGGER_MS);
		toggleButton.postDelayed(this::hideMenuButtons, ANIM_DURATION_MS);
	}

	/**
	 * Skips hiding if the menu was expanded again during the wait. applyState runs either way.
	 */
	private void hideMenuButtons() {
		if (state != 2) {
			toggleButton.setBackgroundResource(R.drawable.btn_menu);
			backButton.setVisibility(View.INVISIBLE);
			memoButton.setVisibility(View.INVISIBLE);
			captureButton.setVisibility(View.INVISIBLE);
			settingsButton.setVisibility(View.INVISIBLE);
			timerButton.setVisibility(View.INVISIBLE);
			readButton.setVisibility(View.INVISIBLE);
			recordButton.setVisibility(View.INVISIBLE);
		}
		applyState();
	}

	/**
	 * Posted 320 ms after expand. If the menu collapsed in between, the icon is left unchanged.
	 */
	private void resetToggleIcon() {
		if (state == 2) {
			toggleButton.setBackgroundResource(R.drawable.btn_menu_close);
			toggleButton.setText(null);
		}
	}

	private void showReadTool() {
		toggleButton.setBackgroundResource(R.drawable.btn_menu);
		toggleButton.setVisibility(View.VISIBLE);
		readTool.set(state);
		if (quizTool.hasQuestion(page) && !BookConfig.isBlindMode) {
			quizTool.slideIn(state);
		}
	}

	private void showToggle() {
		toggleButton.setBackgroundResource(R.drawable.btn_menu);
		toggleButton.setVisibility(View.VISIBLE);
		if (quizTool.hasQuestion(page) && !BookConfig.isBlindMode) {
			quizTool.slideIn(state);
		}
	}

	/**
	 * Shows the toggle only outside blind mode and on screens that are not normal size. Otherwise
	 * its visibility is left as it was.
	 */
	private void showIfNotTablet() {
		if (!BookConfig.isBlindMode && !ScreenUtils.isNormalScreenSize(context)) {
			toggleButton.setBackgroundResource(R.drawable.btn_menu);
			toggleButton.setVisibility(View.VISIBLE);
			if (quizTool.hasQuestion(page) && !BookConfig.isBlindMode) {
				quizTool.slideIn(state);
			}
		}
	}

	private void showBackButton() {
		backButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs after a collapse animation. State 3 hides the toggle and sets the read tool, and state
	 * 5 removes the toggle and sets the pen tool; both slide the quiz button out. Any other state
	 * slides it in when the page has questions.
	 */
	private void applyState() {
		switch (state) {
			case 3: {
				toggleButton.setVisibility(View.INVISIBLE);
				readTool.set(state);
				if (quizTool.hasQuestion(page) && !BookConfig.isBlindMode) {
					quizTool.slideOut(state);
				}
				break;
			}
			case 5: {
				toggleButton.setVisibility(View.GONE);
				penTool.set(state);
				if (quizTool.hasQuestion(page) && !BookConfig.isBlindMode) {
					quizTool.slideOut(state);
				}
				break;
			}
			default: {
				if (quizTool.hasQuestion(page) && !BookConfig.isBlindMode) {
					quizTool.slideIn(state);
				}
				break;
			}
		}
	}

	/**
	 * Snaps the toggle and the six arc buttons to the collapsed point using the visible screen
	 * size instead of layout bounds. The back button is not moved.
	 */
	public void centerButtons() {
		centerX = ScreenUtils.getVisibleWidth(context) / 2 - toggleButton.getHeight() / 2;
		collapsedY = ScreenUtils.getVisibleHeight(context) - toggleButton.getHeight() / 2;
		toggleButton.setX(centerX);
		toggleButton.setY(collapsedY);
		memoButton.setX(centerX);
		memoButton.setY(collapsedY);
		captureButton.setX(centerX);
		captureButton.setY(collapsedY);
		settingsButton.setX(centerX);
		settingsButton.setY(collapsedY);
		timerButton.setX(centerX);
		timerButton.setY(collapsedY);
		readButton.setX(centerX);
		readButton.setY(collapsedY);
		recordButton.setX(centerX);
		recordButton.setY(collapsedY);
	}

	public void collapse() {
		state = 1;
		animateCollapse();
	}

	public boolean isExpanded() {
		return state == 2;
	}

	@SuppressLint("WrongCall")
	public void layout(int l, int t, int r, int b) {
		// Worked numbers for a 1080-wide visible area, a 120-pixel toggle and a 200-pixel radius:
		// centerX = 540 − 60 = 480, and the offsets are about 161.8/117.6 at 36° and 61.8/190.2 at
		// 72°. The six buttons sit at 180°, 144°, 108°, 72°, 36° and 0° around the toggle's
		// expanded spot, so memo lands at x 280 and record at x 680. Halving the height uses
		// integer division.
		centerX = ScreenUtils.getVisibleWidth(context) / 2 - toggleButton.getHeight() / 2;
		expandedY = b - toggleButton.getHeight() - context.getResources().getDimension(R.dimen.menu_margin);
		collapsedY = b - toggleButton.getHeight() / 2;
		radius = context.getResources().getDimension(R.dimen.menu_radius);
		radius36X = (float) (Math.cos(Math.toRadians(36f)) * radius);
		radius36Y = (float) (Math.sin(Math.toRadians(36f)) * radius);
		radius72X = (float) (Math.cos(Math.toRadians(72f)) * radius);
		radius72Y = (float) (Math.sin(Math.toRadians(72f)) * radius);
		toggleButton.setX(centerX);
		// Set directly, without animation, to match the current state, so a relayout while
		// expanded keeps the arc open.
		toggleButton.setY(isExpanded() ? expandedY : collapsedY);
		memoButton.setX(isExpanded() ? centerX - radius : centerX);
		memoButton.setY(isExpanded() ? expandedY : collapsedY);
		captureButton.setX(isExpanded() ? centerX - radius36X : centerX);
		captureButton.setY(isExpanded() ? expandedY - radius36Y : collapsedY);
		settingsButton.setX(isExpanded() ? centerX - radius72X : centerX);
		settingsButton.setY(isExpanded() ? expandedY - radius72Y : collapsedY);
		timerButton.setX(isExpanded() ? centerX + radius72X : centerX);
		timerButton.setY(isExpanded() ? expandedY - radius72Y : collapsedY);
		readButton.setX(isExpanded() ? centerX + radius36X : centerX);
		readButton.setY(isExpanded() ? expandedY - radius36Y : collapsedY);
		recordButton.setX(isExpanded() ? centerX + radius : centerX);
		recordButton.setY(isExpanded() ? expandedY : collapsedY);
		// Collapsed, the back button sits one width past the right edge, out of view. Expanded, it
		// sits one width plus the margin inside that edge.
		collapsedX = r + backButton.getWidth();
		expandedX = r - backButton.getWidth() - context.getResources().getDimension(R.dimen.menu_margin);
		backButton.setX(isExpanded() ? expandedX : collapsedX);
		readTool.layoutPositions(l, t, r, b);
		penTool.layoutButtons(l, t, r, b);
		if (!BookConfig.isBlindMode) {
			quizTool.onLayoutChanged(l, t, r, b);
		}
	}

	/**
	 * This stored page is what every later hasQuestion check here uses.
	 */
	public void setPage(int page) {
		this.page = page;
		readTool.setPage(page);
		quizTool.onPageSelected(page);
	}

	public void onPagePerView(int mode) {
	}

	/**
	 * Buttons are made visible before they move, so the spread can be seen. The same stagger as
	 * animateCollapse ends every button at 320 ms, which is when resetToggleIcon is posted.
	 */
	public void expand() {
		state = 2;
		backButton.setVisibility(View.VISIBLE);
		memoButton.setVisibility(View.VISIBLE);
		captureButton.setVisibility(View.VISIBLE);
		settingsButton.setVisibility(View.VISIBLE);
		timerButton.setVisibility(View.VISIBLE);
		readButton.setVisibility(View.VISIBLE);
		recordButton.setVisibility(View.VISIBLE);
		toggleButton.animate().y(expandedY).x(centerX).scaleY(NORMAL_SCALE).scaleX(NORMAL_SCALE).rotation(360).setDuration(ANIM_DURATION_MS);
		backButton.animate().x(expandedX).setInterpolator(new AccelerateInterpolator()).setDuration(ANIM_DURATION_MS);
		memoButton.animate().y(expandedY).x(centerX - radius).setDuration(ANIM_DURATION_MS);
		captureButton.animate().y(expandedY - radius36Y).x(centerX - radius36X).setStartDelay(STAGGER_MS).setDuration(CAPTURE_ANIM_MS);
		settingsButton.animate().y(expandedY - radius72Y).x(centerX - radius72X).setStartDelay(positionButtons).setDuration(READ_ANIM_MS);
		timerButton.animate().y(expandedY - radius72Y).x(centerX + radius72X).setStartDelay(TIMER_ANIM_MS).setDuration(TIMER_ANIM_MS);
		readButton.animate().y(expandedY - radius36Y).x(centerX + radius36X).setStartDelay(READ_ANIM_MS).setDuration(positionButtons);
		recordButton.animate().y(expandedY).x(centerX + radius).setStartDelay(CAPTURE_ANIM_MS).setDuration(STAGGER_MS);
		toggleButton.postDelayed(this::resetToggleIcon, ANIM_DURATION_MS);
		if (quizTool.hasQuestion(page) && !BookConfig.isBlindMode) {
			quizTool.slideOut(state);
		}
	}

	/**
	 * Resets the pen tool and snaps the toggle back at once. The read tool and toggle are shown
	 * 320 ms later through a post on the pen tool.
	 */
	public void showPenMode() {
		state = 1;
		penTool.set(1);
		penTool.postDelayed(this::showReadTool, ANIM_DURATION_MS);
		toggleButton.setX(centerX);
		toggleButton.setY(collapsedY);
	}

	/**
	 * The pen tool is not set here. animateCollapse leads to applyState, which, if state is still
	 * 5 after 320 ms, removes the toggle and sets the pen tool.
	 */
	public void showQuizMode() {
		state = 5;
		readTool.set(5);
		animateCollapse();
	}

	public void setPenDrawing() {
		state = 6;
		penTool.set(6);
	}

	/**
	 * Resets the read tool instead of the pen tool. showToggle, 320 ms later, restores the toggle
	 * without touching the read tool again.
	 */
	public void showReadState() {
		state = 1;
		readTool.set(1);
		readTool.postDelayed(this::showToggle, ANIM_DURATION_MS);
		toggleButton.setX(centerX);
		toggleButton.setY(collapsedY);
	}

	/**
	 * On blind-mode or normal-size screens, the back button slides off past the right edge and is
	 * marked visible after 320 ms.
	 */
	public void setReadingMode() {
		state = 4;
		readTool.set(4);
		readTool.postDelayed(this::showIfNotTablet, ANIM_DURATION_MS);
		if (BookConfig.isBlindMode || ScreenUtils.isNormalScreenSize(context)) {
			backButton.animate()
					.x(collapsedX)
					.setInterpolator(new DecelerateInterpolator())
					.setDuration(ANIM_DURATION_MS);
			backButton.postDelayed(this::showBackButton, ANIM_DURATION_MS);
		}
	}

	/**
	 * Blind-mode and normal-size screens remove the toggle and bring the back button in at once.
	 * Other screens collapse the arc and let applyState hide the toggle and set the read tool 320
	 * ms later.
	 */
	public void enterReadMode() {
		state = 3;
		if (BookConfig.isBlindMode || ScreenUtils.isNormalScreenSize(context)) {
			toggleButton.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
			backButton.animate()
					.x(expandedX)
					.setInterpolator(new AccelerateInterpolator())
					.setDuration(ANIM_DURATION_MS);
			readTool.set(state);
		} else {
			animateCollapse();
		}
	}
}
