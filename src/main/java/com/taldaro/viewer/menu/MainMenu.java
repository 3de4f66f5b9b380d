/*
 * Runs the viewer's bottom menu as a small state machine kept in menuState, whose values 1 to 6
 * are also the state numbers MenuController uses. Button clicks, bus events and touches change
 * that value and then call the matching MenuController method, which moves the buttons and
 * switches the tools. Bus subscriptions hold only while the view is attached. AutoHideHandler dims
 * the menu 4500 ms after the last timer reset. Most clicks that open a panel (states 2, 3, 5) stop
 * that timer, and clicks back to 1 or 4 restart it.
 */
package com.taldaro.viewer.menu;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.belsalin.dialog.InfoDialog;
import com.belsalin.dialog.MessageDialog;
import com.belsalin.event.WordList;
import com.belsalin.rest.response.dao.User;
import com.belsalin.util2.SingleClickListener;
import com.taldaro.event.EventBus;
import com.taldaro.event.Timings;
import com.taldaro.util.PermissionUtils;
import com.taldaro.device.NetworkUtils;
import com.taldaro.device.ScreenUtils;
import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.R;
import com.taldaro.viewer.cache.PageCache;
import com.taldaro.viewer.event.Gestures;
import com.taldaro.viewer.event.Overlays;
import com.taldaro.viewer.event.ViewerFlags;
import com.taldaro.viewer.event.ViewerHints;
import com.taldaro.viewer.navigation.Navigator;
import com.taldaro.viewer.read.ReadAloudHelper;

import java.lang.ref.WeakReference;

public class MainMenu extends FrameLayout implements View.OnClickListener {
	/**
	 * HIDE_DELAY_MS is the idle time before dimming, and ANIM_DURATION_MS times both the dim and
	 * the restore. FULL_ALPHA also serves as the 1.0 scale restored after a click.
	 */
	private static final int HIDE_DELAY_MS = 4500;
	private static final int ANIM_DURATION_MS = 480;
	private static final float DIM_ALPHA = 0.25f;
	private static final float FULL_ALPHA = 1.00f;

	public MainMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private MenuController controller;
	private AutoHideHandler autoHideHandler;
	/**
	 * Starts at 1. isMenuOpen counts 2, 3, 5 and 6 as open and 1 and 4 as closed, and resetState
	 * steps each open value one level back.
	 */
	private int menuState = 1;
	/**
	 * Set once controller.layout has run, so page changes are forwarded only after positions
	 * exist.
	 */
	private boolean laidOut = false;
	private int orientation;
	/**
	 * Layout bottom minus the menu touch-area height. A touch above this in state 3 minimizes the
	 * read tool.
	 */
	private int touchLimitY;

	/**
	 * Looks for audio using the cache's page step and current page. Only when audio exists does it
	 * switch to state 3, stop the dimming timer and post the event that makes QuizTool use its
	 * raised position. Otherwise the state is unchanged and a toast explains why.
	 */
	private void startReading() {
		int bookId = PageCache.getInstance(getContext()).getPageStep();
		int groupId = PageCache.getInstance(getContext()).getCurrentPage();
		if (ReadAloudHelper.hasAudio(getContext(), bookId, groupId)) {
			menuState = 3;
			controller.enterReadMode();
			autoHideHandler.removeMessages(0);
			EventBus.post(new ViewerHints.ReadMinimizeButtonVisible());
		} else {
			Toast.makeText(getContext(), getContext().getString(R.string.no_read_audio), Toast.LENGTH_LONG).show();
		}
	}

	public boolean isMenuOpen() {
		return menuState == 2 || menuState == 5 || menuState == 6
				|| menuState == 3;
	}

	/**
	 * Full read (3) drops to minimized read (4), expanded (2) collapses to 1, and 5 or 6 return to
	 * 1 through showPenMode. States 1 and 4 are left alone, and no branch restarts the hide timer.
	 */
	public void resetState() {
		switch (menuState) {
			case 3: {
				menuState = 4;
				controller.setReadingMode();
				break;
			}
			case 2: {
				menuState = 1;
				controller.collapse();
				break;
			}
			case 6:
			case 5: {
				menuState = 1;
				controller.showPenMode();
				break;
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		EventBus.register(this);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. Whatever branch runs, the tail of this method
		// cancels a running dim and brings the menu back to full opacity and scale.
		int vId = v.getId();
		if (vId == R.id.menu_toggle) {
			// The toggle closes an expanded menu. Otherwise, normal-size screens go straight to
			// reading instead of opening the arc, and other screens expand and stop the dimming
			// while open.
			if (menuState == 2) {
				menuState = 1;
				controller.collapse();
				autoHideHandler.resetHideTimer();
			} else {
				if (ScreenUtils.isNormalScreenSize(getContext())) {
					startReading();
				} else {
					menuState = 2;
					controller.expand();
					autoHideHandler.removeMessages(0);
				}
			}
		} else if (vId == R.id.menu_memo) {
			Navigator.openThumbnails(getContext());
		} else if (vId == R.id.menu_settings) {
			if (User.isSampleUser(getContext())) {
				Toast.makeText(getContext(), R.string.sample_user_unavailable, Toast.LENGTH_LONG).show();
			} else if (NetworkUtils.isNetworkAvailable(getContext())) {
				Navigator.openWord(getContext(), null);
			} else {
				// NO NETWORK
				InfoDialog.InfoDialogShower.showRes(getContext(), R.string.network_unavailable);
			}
		} else if (vId == R.id.menu_timer) {
			// State 5 is allowed only in portrait, as derived by the last onLayout. In landscape a
			// message with a transparent window background shows for 2.7 s, and the state stays as
			// it was.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				menuState = 5;
				controller.showQuizMode();
			} else {
				MessageDialog messageDialog = new MessageDialog(getContext(), R.string.pen_portrait_only);
				messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				messageDialog.show();
				messageDialog.dismissAfter(2700L);
			}
		} else if (vId == R.id.menu_record) {
			// record audio
			boolean hasPermission = PermissionUtils.hasPermission(getContext(), Manifest.permission.RECORD_AUDIO);
			// A hint is posted only when the permission is missing on API 23 or later. Below API
			// 23 the reset event is posted whatever the check returned.
			if (!hasPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				EventBus.post(new ViewerHints.HintEntry(Manifest.permission.RECORD_AUDIO, 5000));
			} else {
				EventBus.post(new Timings.Reset());
			}
		} else if (vId == R.id.pen_close) {
			menuState = 1;
			controller.showPenMode();
			autoHideHandler.resetHideTimer();
		} else if (vId == R.id.pen_open) {
			menuState = 5;
			controller.showQuizMode();
			autoHideHandler.removeMessages(0);
		} else if (vId == R.id.menu_read) {
			// read mode
			startReading();
		} else if (vId == R.id.read_close) {
			// stop read
			menuState = 1;
			// Leaving reading also posts the event that returns QuizTool to its lower position.
			controller.showReadState();
			autoHideHandler.resetHideTimer();
			EventBus.post(new ViewerHints.ReadMinimizeButtonGone());
		} else if (vId == R.id.read_minimize) {
			menuState = 4;
			controller.setReadingMode();
			autoHideHandler.resetHideTimer();
		} else if (vId == R.id.read_maximize) {
			menuState = 3;
			controller.enterReadMode();
			autoHideHandler.removeMessages(0);
		} else if (vId == R.id.menu_back) {
			EventBus.post(new ViewerHints.BackClicked());
		}
		// The dim animator is cleared when it ends, so only a dim still in progress is cancelled
		// here. Scale and alpha then go back to 1 over 480 ms. This tail does not restart the hide
		// timer.
		if (autoHideHandler != null && autoHideHandler.getAnimator() != null) {
			autoHideHandler.getAnimator().cancel();
		}
		setScaleX(FULL_ALPHA);
		setScaleY(FULL_ALPHA);
		animate().alpha(FULL_ALPHA)
				.setInterpolator(new AccelerateInterpolator())
				.setDuration(ANIM_DURATION_MS);
	}

	@com.squareup.otto.Subscribe
	public void onConfigurationChange(ViewerHints.ConfigurationChanged event) {
		// A configuration change during full read drops to minimized read and restarts the dimming
		// timer.
		if (menuState == 3) {
			menuState = 4;
			controller.setReadingMode();
			autoHideHandler.resetHideTimer();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventBus.unregister(this);
	}

	@com.squareup.otto.Subscribe
	public void onDrawingStart(Gestures.PinchGesture event) {
		// A pinch starts drawing only from state 5. In every other state it is ignored.
		if (menuState == 5) {
			menuState = 6;
			controller.setPenDrawing();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// MenuController looks up child views in its constructor, so it must be created here,
		// after inflation.
		controller = new MenuController(this);
		autoHideHandler = new AutoHideHandler(this);

		findViewById(R.id.menu_toggle).setOnClickListener(this);
		findViewById(R.id.menu_memo).setOnClickListener(this);
		findViewById(R.id.menu_settings).setOnClickListener(this);
		findViewById(R.id.menu_record).setOnClickListener(this);
		findViewById(R.id.menu_timer).setOnClickListener(this);
		findViewById(R.id.pen_close).setOnClickListener(this);
		findViewById(R.id.pen_open).setOnClickListener(this);
		findViewById(R.id.menu_read).setOnClickListener(this);
		findViewById(R.id.read_close).setOnClickListener(this);
		findViewById(R.id.read_minimize).setOnClickListener(this);
		findViewById(R.id.read_maximize).setOnClickListener(this);
		findViewById(R.id.menu_back).setOnClickListener(this);
		// In blind mode no dim is scheduled at inflation.
		if (!BookConfig.isBlindMode) {
			autoHideHandler.resetHideTimer();
		}
		Button capture = (Button) findViewById(R.id.menu_capture);
		capture.setOnClickListener(new SingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				if (v.getId() == R.id.menu_capture) {
					EventBus.post(new WordList.WordListHolder());
				}
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs on a size change and on the first pass even if unchanged. The pivot is the
		// bottom-left corner, so any scaling stays anchored there.
		if (changed || !laidOut) {
			controller.layout(left, top, right, bottom);
			touchLimitY = (int) (bottom - getResources().getDimension(R.dimen.menu_touch_area_height));
			laidOut = true;
			setPivotX(0f);
			setPivotY(bottom);
		}

		// Recomputed on every layout. Wider than tall is landscape, otherwise portrait, so a
		// square counts as portrait. For example, 1920 by 1080 gives landscape.
		orientation = (right - left > bottom - top) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
	}

	@com.squareup.otto.Subscribe
	public void onLayoutInitialized(Overlays.HighlightOverlay event) {
		// In blind mode this event forces full read unless state 3 or 4 is already set. The hide
		// timer is left untouched.
		if (BookConfig.isBlindMode) {
			if (3 != menuState && 4 != menuState) {
				menuState = 3;
				controller.enterReadMode();
			}
		}
	}

	@com.squareup.otto.Subscribe
	public void onPageChanged(ViewerFlags.IntPair intPair) {
		if (laidOut) {
			controller.setPage(intPair.second);
		}
	}

	@com.squareup.otto.Subscribe
	public void onPagePerViewChanged(Overlays.OverlayMode overlayMode) {
		controller.onPagePerView(overlayMode.mode);
	}

	/**
	 * Minimizes the read tool when the page above the menu is touched while reading
	 *
	 * @param event Touch event
	 * @return the result of the default touch handling
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Only ACTION_DOWN is checked, and the event still goes on to the default handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN && menuState == 3) {
			if (event.getY() < touchLimitY) {
				menuState = 4;
				controller.setReadingMode();
				autoHideHandler.resetHideTimer();
			}
		}

		return super.onTouchEvent(event);
	}

	// Dims the menu after a period without interaction
	private static class AutoHideHandler extends Handler {
		/**
		 * Held weakly so a pending delayed message does not keep the menu alive. If the menu is
		 * gone, the message does nothing.
		 */
		private WeakReference<MainMenu> menuRef;
		private ViewPropertyAnimator animator;

		public AutoHideHandler(MainMenu mainMenu) {
			menuRef = new WeakReference<>(mainMenu);
		}

		public ViewPropertyAnimator getAnimator() {
			return animator;
		}

		/**
		 * Removing the pending message first keeps at most one dim scheduled. Each call pushes
		 * dimming to 4500 ms after the latest call.
		 */
		public void resetHideTimer() {
			removeMessages(0);
			sendEmptyMessageDelayed(0, HIDE_DELAY_MS);
		}

		@Override
		public void handleMessage(Message msg) {
			if (menuRef != null && menuRef.get() != null) {
				// Kept so onClick can cancel a dim in progress; the listener clears it when the
				// animation ends. Scale is set back to 1 along with the fade to 0.25.
				animator = menuRef.get().animate();
				animator.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						animator = null;
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationStart(Animator animation) {
					}
				});
				animator.alpha(DIM_ALPHA)
						.scaleX(1f)
						.scaleY(1f)
						.setInterpolator(new AccelerateInterpolator())
						.setDuration(ANIM_DURATION_MS);
			}
		}
	}
}
