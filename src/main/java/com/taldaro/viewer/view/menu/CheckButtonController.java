/*
 * Keeps a per-page check state and reflects it on one check button and one radio button. Each
 * IntRange event stores a state for a page, with min as the page and max as the state. The button
 * is redrawn only when that page is on screen, and updateForPage re-applies both enabled flags and
 * the background after a page change. The button's tag always carries its current state, so
 * toggleAnswer reads it to choose the next one: ACTIVE goes to MARKED; MARKED and LOCKED post
 * LayoutFlagA, either at once or after a confirm dialog. The constructor registers with the event
 * bus and release() unregisters, so setButton and setRadioButton must run before events arrive,
 * because the handlers use both views without null checks.
 */
package com.taldaro.viewer.view.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewParent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.squareup.otto.Subscribe;
import com.taldaro.event.EventBus;
import com.taldaro.viewer.cache.BookPageIndex;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.res.R;

public class CheckButtonController {
    private View radioButton;
    private View button;
    /**
     * Maps a page index to the last state posted for it; posting the same page again overwrites
     * the earlier value.
     */
    private SparseArray<Integer> checkStates;
    /**
     * Read once from a boolean resource; when true, toggling MARKED or LOCKED acts at once instead
     * of opening the confirm dialog.
     */
    private boolean confirmDirectly = false;
    /**
     * Only indices 0 and 1 are read, through STATE_IDLE and STATE_ACTIVE, which serve both as
     * drawable indices and as tag states.
     */
    private TypedArray drawables;
    private PageCache pageInfo;
    private Context context;
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;

    public static final int STATE_NONE = -1;
	/**
	 * Same value as STATE_ACTIVE (1).
	 */
	public static final int STATE_ENABLED = STATE_ACTIVE;
	public static final int STATE_MARKED = 2;
	public static final int STATE_LOCKED = 3;

	@Subscribe
	public void onSetCheckable(ViewerLayout.LayoutEmpty event) {
		// Resets to the active state but draws the idle drawable (index 0), the same look
		// updateBackground gives STATE_ACTIVE.
		button.setBackgroundDrawable(drawables.getDrawable(STATE_IDLE));
		button.setTag(STATE_ACTIVE);
		button.setEnabled(true);
	}

	@Subscribe
	public void onUpdateCheckState(ViewerLayout.IntRange event) {
		putCheckState(event.min, event.max);
		// The state is always stored, but only a page that is currently shown is redrawn; other
		// pages pick it up later through updateForPage.
		if(pageInfo != null && pageInfo.isShownPage(event.min)) {
			updateBackground(event.max);
		}
	}


	@Subscribe
	public void onAnswerSheetClosed(ViewerLayout.LayoutFlagH event) {
		// Clears both the selected flag and any check in the enclosing RadioGroup, so no option
		// stays marked once this event arrives.
		if(radioButton != null) {
			radioButton.setSelected(false);
				ViewParent parentRadioGroup = radioButton.getParent();
				if (parentRadioGroup != null && parentRadioGroup instanceof RadioGroup) {
					((RadioGroup) parentRadioGroup).clearCheck();
					}
				}
			}
	public void setButton(View b) {
		button = b;
	}
	public void setRadioButton(View rb) {
		radioButton = rb;
	}
	/**
	 * Only acts when the view really is a RadioButton; any other View is left as it is.
	 */
	public void uncheckRadio() {
		if(radioButton != null && radioButton instanceof RadioButton) {
			((RadioButton) radioButton).setChecked(false);
		}
	}

	public boolean isSelectedState() {
		return (radioButton != null) ? radioButton.isSelected() : false;
	}

	/**
	 * The order matters: updateBackground runs second and forces enabled to true for ACTIVE or
	 * LOCKED and to false for NONE, overriding updateEnabled; MARKED keeps what updateEnabled set.
	 */
	public void updateForPage(int page) {
		updateEnabled(page);
		updateBackground(resolveCheckState(page));
	}

    public CheckButtonController(Context context, TypedArray states) {
        pageInfo = PageCache.getInstance(context);
        checkStates = new SparseArray<Integer>();
        drawables = states;
        this.context = context;
        // R.bool.confirm_directly decides whether toggleAnswer skips the dialog.
        confirmDirectly = context.getResources().getBoolean(R.bool.confirm_directly);
        EventBus.register(this);
    }

    /**
     * After this the TypedArray is recycled and set to null, so no drawable lookup may follow;
     * call it once, when the controller is no longer used.
     */
    public void release() {
        if(drawables != null) {
            drawables.recycle();
            drawables = null;
        }
        EventBus.unregister(this);
    }

    /**
     * The tag must already be an Integer, as set by onSetCheckable or updateBackground. Example:
     * tag 1 shows drawable 1, sets tag 2 and posts LayoutFlagB. A tag of STATE_NONE (-1) matches
     * no case and does nothing.
     */
    public void toggleAnswer(boolean shouldHandle) {
        if(shouldHandle) {
            int current = (Integer)button.getTag();
            switch (current) {
                case STATE_ACTIVE: {
                    button.setBackgroundDrawable(drawables.getDrawable(STATE_ACTIVE));
                    button.setTag(STATE_MARKED);
                    EventBus.post(new ViewerLayout.LayoutFlagB());
                    break;
                }
                case STATE_MARKED: {
                    if(confirmDirectly) {
                        button.setBackgroundDrawable(drawables.getDrawable(STATE_IDLE));
                        button.setTag(STATE_ACTIVE);
                        EventBus.post(new ViewerLayout.LayoutFlagA());
                    } else {
                        // The state is captured now; the change happens in onConfirm only if OK is
                        // pressed.
                        showConfirmDialog(current);
                    }
                    break;
                }
                case STATE_LOCKED: {
                    if(confirmDirectly) {
                        EventBus.post(new ViewerLayout.LayoutFlagA());
                    } else {
                        showConfirmDialog(current);
                    }
                    break;
                }
            }
        }

    }

    /**
     * Backward posts LayoutWidth with the page picked by getCurrentPage; forward posts
     * LayoutFlagH, which this controller's own onAnswerSheetClosed also subscribes to.
     */
    public void onNavigate(boolean isBackward) {
        if(isBackward) {
            int page = getCurrentPage();
            EventBus.post(new ViewerLayout.LayoutWidth(page));
        } else {
            EventBus.post(new ViewerLayout.LayoutFlagH());
        }
    }

    /**
     * Returns -1 without a PageCache. In a double spread it prefers the aligned page when its
     * answer-sheet lookup (index + 1) is true, then the next page, else the current page. Example:
     * aligned 4, next 5, and only hasAnswerSheet(6) is true, so 5 is returned.
     */
    private int getCurrentPage() {
        int toCheck = (pageInfo != null) ? pageInfo.getCurrentPage() : -1;
        if(pageInfo != null && pageInfo.isDoubleSpread()) {
            if(BookPageIndex.hasAnswerSheet(pageInfo.getAlignedCurrent() + 1)) {
                toCheck = pageInfo.getAlignedCurrent();
            } else if(BookPageIndex.hasAnswerSheet(pageInfo.getNextPage() + 1)) {
                toCheck = pageInfo.getNextPage();
            }
        }
        return toCheck;
    }

    /**
     * Returns STATE_NONE unless the page itself has an entry. With a single page step, the stored
     * value is returned. Otherwise ACTIVE on either page of the pair wins. Example: page 6 holds 3
     * and page 7 holds 1, so the result is 1. If only page 7 has an entry, the result is still
     * NONE.
     */
    private int resolveCheckState(int page) {
        int state = STATE_NONE;
        if(checkStates != null && checkStates.get(page) != null) {
            if(pageInfo.isStepOne()) {
                state = checkStates.get(page);
            } else {
                Integer current = checkStates.get(page);
                Integer next = checkStates.get(page + 1);
                if((current != null && current == STATE_ACTIVE) || (next != null && next == STATE_ACTIVE)) {
                    state = STATE_ACTIVE;
                } else {
                    state = checkStates.get(page);
                }
            }
        }
        return state;
    }

    /**
     * In spread mode the page argument is ignored: each control is enabled if either the aligned
     * or the next page qualifies. Without a PageCache nothing changes.
     */
    private void updateEnabled(int page) {
        if(pageInfo != null) {
            if(pageInfo.isStepOne()) {
                button.setEnabled(BookPageIndex.hasQuestions(page + 1));
                radioButton.setEnabled(BookPageIndex.hasAnswerSheet(page + 1));
            } else {
                int aligned = pageInfo.getAlignedCurrent();
                int next = pageInfo.getNextPage();
                button.setEnabled(BookPageIndex.hasQuestions(aligned + 1) || BookPageIndex.hasQuestions(next + 1));
                radioButton.setEnabled(BookPageIndex.hasAnswerSheet(aligned + 1) || BookPageIndex.hasAnswerSheet(next + 1));
            }
        }
    }
    /**
     * The tag is set to the state even for values with no case, such as MARKED, which leaves the
     * drawable and enabled flag untouched.
     */
    private void updateBackground(int state) {
        switch(state) {
            case STATE_ACTIVE: {
                button.setBackgroundDrawable(drawables.getDrawable(STATE_IDLE));
                button.setEnabled(true);
                break;
            }
            case STATE_MARKED: break;
            case STATE_LOCKED: {
                button.setBackgroundDrawable(drawables.getDrawable(STATE_ACTIVE));
                button.setEnabled(true);
                break;
            }
            case STATE_NONE: {
                button.setBackgroundDrawable(drawables.getDrawable(STATE_IDLE));
                button.setEnabled(false);
                break;
            }
        }
        button.setTag(state);
    }

    /**
     * which is not used. MARKED reverts to ACTIVE before posting LayoutFlagA; LOCKED only posts
     * it.
     */
    private void onConfirm(int currentState, DialogInterface dialog, int which) {
        switch(currentState) {
            case STATE_MARKED: {
                button.setBackgroundDrawable(drawables.getDrawable(STATE_IDLE));
                button.setTag(STATE_ACTIVE);
                EventBus.post(new ViewerLayout.LayoutFlagA());
                break;
            }
            case STATE_LOCKED: {
                EventBus.post(new ViewerLayout.LayoutFlagA());
                break;
            }
        }
        dialog.dismiss();
    }

    private void putCheckState(int page, int value) {
        if(checkStates != null) {
            checkStates.put(page, value);
        }
    }

    /**
     * Cancel, back or a touch outside (the dialog is cancelable) closes it with the state
     * unchanged.
     */
    private void showConfirmDialog(int currentState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.check_dialog_title));
        builder.setMessage(context.getString(R.string.check_dialog_message))
                .setCancelable(true);
        builder.setPositiveButton(context.getString(R.string.dialog_ok), (dialog, which) -> onConfirm(currentState, dialog, which));
        builder.setNegativeButton(context.getString(R.string.dialog_cancel), (dialog, which) -> dialog.dismiss());
        builder.show();
    }
}
