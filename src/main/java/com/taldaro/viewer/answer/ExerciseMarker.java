/*
 * Marker for one exercise on a page: tapping it posts a ContentRef event with itself. A badge over
 * its top-left corner shows or hides based on the exercise's gradebook state and on the answers of
 * quiz items whose top-left point lies inside the marker. setData must run before getState,
 * because the state is looked up by the exercise id it stores. Helper methods place an exercise
 * bar and an icon relative to the marker and the page spread.
 */
package com.taldaro.viewer.answer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taldaro.database.GradebookDao;
import com.taldaro.event.EventBus;
import com.taldaro.device.ScreenUtils;
import com.taldaro.viewer.PageLayout;
import com.taldaro.viewer.answer.controls.QuizHelper;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.event.ViewerEvent;
import com.taldaro.viewer.layer.QuizLayer;
import com.taldaro.viewer.res.R;

import java.util.Objects;

import lib.xmlparser.LObject;

@SuppressLint("ViewConstructor")
public class ExerciseMarker extends ElementView implements View.OnClickListener {
	/**
	 * Lets findViewById tell whether the badge is currently attached.
	 */
	private static final int ICON_ID = 3409568;

	public @interface StateFlag {}

	public static final int STATE_NORMAL = 0;
	public static final int STATE_ACTIVATED = 1;
	public static final int STATE_SELECTED = 2;


	private int order;
	private String exerciseId;
	private ImageView icon;


	public ExerciseMarker(Context context, int pageNumber) {
		super(context, pageNumber);
		this.order = -1;

		this.icon = new ImageView(getContext());
		icon.setId(ICON_ID);
		// The -12dp offset makes the badge overhang the corner, and setClipChildren(false) below
		// keeps it from being clipped.
		icon.setX(ScreenUtils.dpToPxByDensityDpi(getContext(), -12));
		icon.setY(ScreenUtils.dpToPxByDensityDpi(getContext(), -12));
		icon.setImageResource(R.drawable.ic_exercise_marker_badge);
		icon.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));

		setBackgroundResource(R.drawable.bg_exercise_marker);
		setOnClickListener(this);
		setClipChildren(false);
	}


	private void addIcon() {
		if (findViewById(ICON_ID) == null) addView(icon);
	}


	private boolean checkNearbyAnswer() {
		QuizLayer quizLayer = QuizHelper.findLayer(this);
		// Objects.requireNonNull throws a NullPointerException when no quiz layer is found.
		return hasAnsweredNearby(Objects.requireNonNull(quizLayer));
	}


	/**
	 * In portrait the bar plus margin must fit below y within the page; for example, page 1000,
	 * bar 80 and margin 20 need y < 900. Landscape leaves out the margin and compares against the
	 * display height in step-one mode, otherwise against the page height.
	 */
	public static boolean isInsideScreen(Context context, float y, float vMargin, float barHeight) {
		if (ScreenUtils.isPortrait(context)) {
			return (y < (PageLayout.pageHeight - barHeight - vMargin)) ? true : false;
		}

		if (PageCache.getInstance(context).isStepOne()) {
			return (y < (PageCache.getInstance(context).getDisplayHeight() - barHeight))
				? true
				: false;
		}
		else {
			return (y < (PageLayout.pageHeight - barHeight)) ? true : false;
		}
	}


	private boolean isSolved() {
		QuizLayer quizLayer = QuizHelper.findLayer(this);
		return QuizHelper.allAnswered(QuizHelper.collectItemsAt(quizLayer, this));
	}


	private void removeIcon() {
		if (findViewById(ICON_ID) != null) {
			removeView(icon);
		}
	}



	/**
	 * Right-aligns the view with the marker, adds PageLayout.offsetY when pageInContent is one
	 * past the aligned current page of a double spread, and falls back to the marker's x if the
	 * result is negative.
	 */
	public float computeIconX(View view, int pageInContent) {
		PageCache pageCache = PageCache.getInstance(getContext());
		float right = getX() + getWidth() - ScreenUtils
			.measureViewWidth(getContext(), view);
		if (pageCache.isDoubleSpread() &&
			pageCache.getAlignedCurrent() == pageInContent - 1) {
			right += PageLayout.offsetY;
		}
		return right < 0 ? getX() : right;
	}


	public int parseOrder(LObject object) {
		String orderString = object.getValue("Order");
		// A missing or empty Order yields -1.
		return (orderString == null || orderString.equals("")) ? -1 : Integer.parseInt
			(orderString);
	}


	/**
	 * A quiz item counts as nearby when its top-left point lies inside this marker.
	 */
	public boolean hasAnsweredNearby(QuizLayer quizLayer) {
		for (int i = 0; i < quizLayer.getChildCount(); i++) {
			View child = quizLayer.getChildAt(i);
			if (child instanceof QuizItemView &&
				containsPoint(new PointF(child.getX(), child.getY())) &&
				((QuizItemView) child).hasAnswer()) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Puts the bar under the marker when it fits, otherwise so that it ends at the marker's top.
	 * In portrait with page 1000, bar 80, margin 20 and height 40, y 500 gives 540; y 880 gives
	 * 920, which fails, so the result is 800.
	 */
	public float getExerciseBarY() {
		boolean isDouble = PageCache.getInstance(getContext())
			.isDoubleSpread();
		float vUiSize = getResources().getDimension(R.dimen.exercise_bar_height);
		float vMargin = getResources().getDimension(R.dimen.exercise_bar_margin);

		// Body start under the exercise marker
		float bodyStartY = getY() + getHeight() + (isDouble ? PageLayout.offsetX : 0);
		float barY = isInsideScreen(getContext(), bodyStartY, vMargin, vUiSize)
			? bodyStartY
			: getY() - vUiSize + (isDouble ? PageLayout.offsetX : 0);

		return barY;
	}


	public String getExerciseId() {
		return exerciseId;
	}


	public int getOrder() {
		return order;
	}


	public int getState() {
		return GradebookDao.getInstance(getContext())
			.getExerciseState(getExerciseId());
	}


	/**
	 * The badge shows only if some nearby item has an answer, the marker is not selected, and the
	 * state is normal, or activated but not yet solved.
	 */
	public void updateIcon() {
		if (checkNearbyAnswer() &&
			!isSelected() &&
			(getState() == STATE_NORMAL ||
				(getState() == STATE_ACTIVATED && !isSolved()))) {
			addIcon();
		} else {
			removeIcon();
		}
	}


	/**
	 * True when no quiz item lies inside the marker.
	 */
	public boolean allNearbyAnswered(QuizLayer quizLayer) {
		for (int i = 0; i < quizLayer.getChildCount(); i++) {
			View child = quizLayer.getChildAt(i);
			if (child instanceof QuizItemView &&
				containsPoint(new PointF(child.getX(), child.getY())) &&
				!((QuizItemView) child).hasAnswer()) {
				return false;
			}
		}
		return true;
	}


	public void enableClick() {
		setOnClickListener(this);
		setClickable(true);
	}


	public void disableClick() {
		// setZ exists only from API 21, so the elevation is raised only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setZ(1);
		}

		setOnClickListener(null);
		setClickable(false);
	}


	@Override
	public void onClick(View view) {
		EventBus.post(new ViewerEvent.ContentRef(this));
	}


	@Override
	public void setData(LObject object) {
		super.setData(object);
		this.exerciseId = object.getValue("UniqueID");
		this.order = parseOrder(object);
	}


	@Override
	public void setSelected(boolean selected) {
		// A selected marker stays unclickable until it is deselected.
		super.setSelected(selected);
		setClickable(!selected);
	}


	public void setState(@StateFlag int flag) {
		// Unknown flags leave selection and activation unchanged but still refresh the badge.
		switch (flag) {
			case STATE_SELECTED:
				setSelected(true);
				setActivated(true);
				break;
			case STATE_ACTIVATED:
				setSelected(false);
				setActivated(true);
				break;
			case STATE_NORMAL:
				setSelected(false);
				setActivated(false);
				break;
		}

		updateIcon();
	}


	public void setState(boolean activated) {
		setState(activated ? STATE_ACTIVATED : STATE_NORMAL);
	}


}
