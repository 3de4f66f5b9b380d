/*
 * Shows a text box for a typed quiz answer, keeps its input dialog just above the soft keyboard
 * and removes itself once input ends. Attaching focuses the field, posts showKeyboard, registers
 * KeyboardHelper with the view tree and subscribes to EventBus. Detaching undoes this and, unless
 * the activity is finishing, reports the trimmed text once through answerListener.onCorrect. On
 * each global layout, KeyboardHelper compares the visible height with this view's height to spot
 * the keyboard opening, then posts a layout event and moves the dialog. Its submit hides the
 * keyboard and detaches the view, so dismiss, the reveal button, a page change and a keyboard
 * dismissal all end in onDetachedFromWindow.
 */
package com.taldaro.viewer.quiz.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;

import com.taldaro.device.KeyboardUtils;
import com.taldaro.device.ScreenUtils;
import com.taldaro.event.EventBus;
import com.taldaro.view.KeyboardDetectableEditText;
import com.taldaro.viewer.event.ViewerFlags;
import com.taldaro.viewer.event.ViewerLayout;
import com.taldaro.viewer.res.R;

public class QuizInput extends FrameLayout implements View.OnClickListener {
  private KeyboardDetectableEditText answerField;
  private KeyboardHelper keyboardHelper;
  private QuizOverlay.AnswerListener answerListener;
  private int viewHeight;
  /**
   * Added to quizY for the second value of the repositionDialog event; static, so shared by every
   * QuizInput.
   */
  private static int dialogOffset = 10;
  /**
   * Guards onPageChanged so only an attached view submits.
   */
  private boolean attached = false;
  private float quizY;

  public QuizInput(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void detachSelf() {
    ViewParent parent = getParent();
    if (parent instanceof ViewGroup) {
      ((ViewGroup)parent).removeView(this);
    }
  }

  private String getAnswer() {
    return answerField.getText().toString().trim();
  }

  /**
   * Returns 0 when the dialog is missing or not yet laid out, so positions computed before layout
   * ignore its height.
   */
  private int getDialogHeight() {
    LinearLayout inputDialog = findViewById(R.id.input_dialog);
    if (inputDialog != null) {
      return inputDialog.getHeight();
    }

    return 0;
  }

  private boolean isActivityFinishing() {
    return getContext() instanceof Activity && ((Activity)getContext()).isFinishing();
  }

  private void showKeyboard() {
    KeyboardUtils.showKeyboard(getContext(),answerField);
    setInputDialogPosition(0);
  }

  /**
   * Puts the dialog's bottom edge height px above this view's bottom: view 1000, height 400 and
   * dialog 120 give y = 480; height 0 sits it at the bottom.
   */
  private void setInputDialogPosition(int height) {
    LinearLayout inputDialog = (LinearLayout)findViewById(R.id.input_dialog);
    if (inputDialog != null) {
      int dialogHeight = getDialogHeight();
     inputDialog.setY(viewHeight - height - dialogHeight);
      inputDialog.setVisibility(View.VISIBLE);
    }
  }

  public void submitAnswer() {
    if (answerListener != null && answerField != null) {
      answerListener.onReveal(getAnswer());
    }
  }

  public void dismiss() {
    keyboardHelper.submit();
  }

  public void setAnswer(String text) {
    if (answerField != null) {
      answerField.setText(text);
      answerField.setSelection(text == null ? 0 : text.length());
      answerField.requestFocus();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    attached = true;
    answerField.requestFocus();
    // Posted so the keyboard request runs in a later message, after this attach pass finishes.
    answerField.post(this::showKeyboard);
    keyboardHelper.register();
    EventBus.register(this);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // Cancel reports onWrong but leaves the view attached; reveal closes through submit; the
    // optional third button only clears the text.
    if (id == R.id.cancel_button) {
      if (answerListener != null) {
        answerListener.onWrong(getAnswer());
      }
    } else if (id == R.id.reveal_button) {
      keyboardHelper.submit();
    } else if (id == R.id.amazon_cancel_button) {
      answerField.setText(null);
    }
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Only flags the change; the next global layout that is neither an opening nor a settled
    // keyboard submits and closes the dialog.
    keyboardHelper.markPending();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    answerField.setCustomSelectionActionModeCallback(null);
    keyboardHelper.unregister();
    // Clearing the listener keeps onCorrect to one report; none is sent while the activity is
    // finishing.
    if (answerListener != null && !isActivityFinishing()) {
      answerListener.onCorrect(getAnswer());
      answerListener = null;
    }
    attached = false;
    EventBus.unregister(this);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    answerField = (KeyboardDetectableEditText)findViewById(R.id.answer_input);
    keyboardHelper = new KeyboardHelper((getContext()),answerField);
    findViewById(R.id.cancel_button).setOnClickListener(this);
    findViewById(R.id.reveal_button).setOnClickListener(this);
    if (findViewById(R.id.amazon_cancel_button) != null) {
      findViewById(R.id.amazon_cancel_button).setOnClickListener(this);
    }
  }

  @Subscribe
  public void onPageChanged(ViewerFlags.IntPair pair) {
    if (attached && answerField != null) {
      keyboardHelper.submit();
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Both heights are this view's own height, and keyboard detection waits for it because
    // screenHeight starts at -1.
    viewHeight = h;
    keyboardHelper.setScreenHeight(h);
  }

  public void setOnAnswerListener(QuizOverlay.AnswerListener listener) {
    answerListener = listener;
  }

  public void setQuizY(float y) {
    quizY = y;
  }

  private class KeyboardHelper implements ViewTreeObserver.OnGlobalLayoutListener,
      KeyboardDetectableEditText.OnKeyboardDismissListener {
    private KeyboardDetectableEditText answerField;
    private int screenHeight = -1;
    private int quizTop = -1;
    /**
     * 150dp in pixels; the visible height must drop by more than this before the keyboard counts
     * as open.
     */
    private int openThreshold;
    private boolean closeOnSubmit;
    private boolean keyboardOpen = false;
    private boolean pendingReposition = false;
    private boolean dismissPending = false;

    public KeyboardHelper(Context context, KeyboardDetectableEditText answerField) {
      this.answerField = answerField;
      closeOnSubmit = context.getResources().getBoolean(R.bool.submit_immersive_on_keyboard_close);
      openThreshold = ScreenUtils.dpToPxByDensityDpi(context, 150);
    }

    /**
     * True once the keyboard was flagged open and the visible height is back to the full view
     * height.
     */
    private boolean isKeyboardSettled(int visibleHeight) {
      return keyboardOpen && screenHeight == visibleHeight;
    }

    private boolean isKeyboardOpening(int visibleHeight) {
      return !keyboardOpen && (screenHeight - visibleHeight) > openThreshold;
    }

    /**
     * Taken as the keyboard's height: view 1800 px and visible 1100 px give 700.
     */
    private int computeQuizTop() {
      int visibleHeight = ScreenUtils.getVisibleHeight(getContext());
      return screenHeight - visibleHeight;
    }

    @Override
    public void onDismiss() {
      // While text-selection mode is showing, a keyboard dismissal is ignored so choosing text
      // does not close the dialog.
      if (dismissPending) return;
      submit();
    }

    public void unregister() {
      if (answerField == null) return;
      answerField.setOnKeyboardDismissListener(null);
      answerField.setCustomSelectionActionModeCallback(null);
      getViewTreeObserver()
          .removeOnGlobalLayoutListener(this);
    }

    public void register() {
      if (answerField == null) return;

      answerField.setOnKeyboardDismissListener(this);
      answerField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
        // Before Lollipop the dialog is raised by the action bar height while selection mode shows
        // and lowered again when it ends.
        private int actionBarHeight = ScreenUtils.getActionBarHeight(getContext());
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LinearLayout inputDialog = findViewById(R.id.input_dialog);
            inputDialog.setY(screenHeight - quizTop - getDialogHeight() - actionBarHeight);
          }
          dismissPending = true;
          return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LinearLayout inputDialog = findViewById(R.id.input_dialog);
            inputDialog.setY(screenHeight - quizTop - getDialogHeight());
          }
          dismissPending = false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
          return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode,MenuItem item) {
          return false;
        }
      });
      getViewTreeObserver()
          .addOnGlobalLayoutListener(this);
    }

    public int getQuizTop() {
      return quizTop;
    }

    public void submit() {
      KeyboardUtils.hideKeyboard(getContext(), answerField);
      // Same first value as repositionDialog, with 0 and false in place of the offset quiz
      // position and true.
      EventBus.post(new ViewerLayout.TripleInt(quizTop + getDialogHeight(), 0, false));

      if (closeOnSubmit && getContext() instanceof Activity) {
        ScreenUtils.enableImmersiveMode((Activity) getContext());
      }
      // Detaching runs onDetachedFromWindow, which unregisters this helper and reports onCorrect.
      detachSelf();
    }

    public void repositionDialog() {
      quizTop = computeQuizTop();
      // The second value adds dialogOffset to quizY, so quizY 250.7 becomes 260 after truncation.
      EventBus.post(new ViewerLayout.TripleInt(quizTop + getDialogHeight(),
          (int)(quizY + dialogOffset), true));
      setInputDialogPosition(quizTop);
    }

    public void markPending() {
      pendingReposition = true;
    }

    public void setQuizTop(int top) {
      quizTop = top;
    }

    public void setScreenHeight(int height) {
      screenHeight = height;
    }

    @Override
    public void onGlobalLayout() {
      int visibleH = ScreenUtils.getVisibleHeight(getContext());
      if (isKeyboardOpening(visibleH)) {
        keyboardOpen = true;
        // Repositioning runs 32 ms later and reads the visible height again at that point, not
        // from this callback.
        QuizInput.this.postDelayed(this::repositionDialog, 32L);
      } else if (isKeyboardSettled(visibleH)) {
        keyboardOpen = false;
      } else if (pendingReposition) {
        pendingReposition = false;
        quizTop = screenHeight - visibleH;
        submit();
      }
    }
  }
}
