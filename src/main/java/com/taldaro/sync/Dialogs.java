package com.taldaro.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.taldaro.viewer.res.R;

/**
 * Helper for presenting alert dialogs used during sync flows.
 * All dialog text comes from string resources.
 */
public class Dialogs {

	/**
	 * Marks an omitted title or negative button.
	 */
	private static final int NONE = -1;

	/**
	 * Proceed only dismisses; only cancel runs the callback.
	 */
	public static void showConfirm(Context context, DialogInterface.OnClickListener onNegativeClick) {
		buildDialog(
			context,
			R.string.confirmTitle,
			R.string.confirmMessage,
			R.string.proceed,
			R.string.cancel,
			null,
			onNegativeClick
		);
	}

	/**
	 * Only the negative choice runs the callback; the positive one just dismisses.
	 */
	public static void showChoice(Context context, DialogInterface.OnClickListener onNegativeClick) {
		buildDialog(
			context,
			R.string.choiceTitle,
			R.string.choiceMessage,
			R.string.choicePositive,
			R.string.choiceNegative,
			null,
			onNegativeClick
		);
	}

	/**
	 * Roles are swapped compared with showConfirm: OK runs the callback and cancel only dismisses.
	 */
	public static void showConfirmReversed(Context context, DialogInterface.OnClickListener onPositiveClick) {
		buildDialog(
			context,
			R.string.confirmReversedTitle,
			R.string.confirmReversedMessage,
			R.string.ok,
			R.string.cancel,
			onPositiveClick,
			null
		);
	}

	/**
	 * No title and a single OK button.
	 */
	public static void showPositiveOnly(Context context, DialogInterface.OnClickListener onPositiveClick) {
		buildDialog(
			context,
			NONE,
			R.string.positiveOnlyMessage,
			R.string.ok,
			NONE,
			onPositiveClick,
			null
		);
	}

	public static void showRetry(Context context, DialogInterface.OnClickListener onPositiveClick) {
		buildDialog(
			context,
			R.string.retryTitle,
			R.string.retryMessage,
			R.string.ok,
			R.string.cancel,
			onPositiveClick,
			null
		);
	}

	public static void showNotice(Context context, DialogInterface.OnClickListener onPositiveClick) {
		buildDialog(
			context,
			NONE,
			R.string.noticeMessage,
			R.string.ok,
			NONE,
			onPositiveClick,
			null
		);
	}

	/**
	 * The only shown dialog that wires a callback to both buttons.
	 */
	public static void showTwoChoice(Context context, DialogInterface.OnClickListener onPositiveClick, DialogInterface.OnClickListener onNegativeClick) {
		buildDialog(
			context,
			NONE,
			R.string.twoChoiceMessage,
			R.string.yes,
			R.string.cancel,
			onPositiveClick,
			onNegativeClick
		);
	}

	public static void showMessageOnly(Context context, DialogInterface.OnClickListener onPositiveClick) {
		buildDialog(
			context,
			NONE,
			R.string.plainMessage,
			R.string.ok,
			NONE,
			onPositiveClick,
			null
		);
	}

	/**
	 * Takes the message resource from the caller, with no title and a single OK button.
	 */
	public static void showMessage(Context context, int resId, DialogInterface.OnClickListener onPositiveClick) {
		buildDialog(
			context,
			NONE,
			resId,
			R.string.ok,
			NONE,
			onPositiveClick,
			null
		);
	}

	/**
	 * Build and show a standard {@link AlertDialog} with optional title and negative button.
	 *
	 * @param titleResId    String resource for title, or {@link #NONE} to omit.
	 * @param messageResId  String resource for body text.
	 * @param okResId       String resource for positive button label.
	 * @param cancelResId   String resource for negative button, or {@link #NONE} to omit.
	 * @param positiveListener  Callback on positive click, or {@code null}.
	 * @param negativeListener  Callback on negative click, or {@code null}.
	 */
	private static void buildDialog(Context context, int titleResId, int messageResId, int okResId, int cancelResId, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		if (titleResId != NONE) {
			dialog.setTitle(titleResId);
		}

		dialog.setMessage(messageResId);
		// Dismisses first, then forwards the click. A null listener means the button only closes
		// the dialog.
		dialog.setPositiveButton(okResId, (dialogInterface, which) -> {
			dialogInterface.dismiss();
			if (positiveListener != null) {
				positiveListener.onClick(dialogInterface, which);
			}
		});
		if (cancelResId != NONE) {
			dialog.setNegativeButton(cancelResId, (dialogInterface, which) -> {
				dialogInterface.dismiss();
				if (negativeListener != null) {
					negativeListener.onClick(dialogInterface, which);
				}
			});
		}

		// Back closes the dialog without calling either listener.
		dialog.setCancelable(true);
		// The context must be able to host a window, such as an Activity.
		dialog.show();
	}

	/**
	 * Yes runs the callback; cancel only dismisses.
	 */
	public static void showInfo(Context context, DialogInterface.OnClickListener onPositiveClick) {
		buildDialog(
			context,
			NONE,
			R.string.infoMessage,
			R.string.yes,
			R.string.cancel,
			onPositiveClick,
			null
		);
	}
}
