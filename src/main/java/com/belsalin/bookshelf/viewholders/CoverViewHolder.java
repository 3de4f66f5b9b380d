/*
 * A BookViewHolder that gives every cover one shared size. The size is measured from the first
 * laid-out cover and kept in static fields until resetCoverSize clears them.
 */
package com.belsalin.bookshelf.viewholders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.belsalin.rest.response.dao.Book;

public class CoverViewHolder extends BookViewHolder {
	private static int coverWidth = 0;
	private static int coverHeight = 0;

	public CoverViewHolder(Context context, View itemView) {
		super(context, itemView);

		applyCoverSize();
	}

	@SuppressLint("HandlerLeak")
	private void applyCoverSize() {
		// The first cover wider than 50 px sets the shared size at a 3:4.2 ratio: width 300 gives
		// height 300 * 4.2 / 3 = 420.
		if (cover.getWidth() > 50 && 0 == coverWidth) {
			coverWidth = cover.getWidth();
			coverHeight = (int) (cover.getWidth() * 4.2f / 3f);
		}

		if (0 < coverWidth && 0 < coverHeight) {
			ViewGroup.LayoutParams coverLayoutParams = cover.getLayoutParams();
			coverLayoutParams.width = coverWidth;
			coverLayoutParams.height = coverHeight;
			cover.setLayoutParams(coverLayoutParams);
		} else {
			// Retry until the cover has been laid out.
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					applyCoverSize();
				}
			}.sendEmptyMessageDelayed(0, 32);
		}
	}

	/**
	 * Clearing both values makes the next holder measure its cover again.
	 */
	public static void resetCoverSize() {
		coverWidth = 0;
		coverHeight = 0;
	}

	@Override
	public void bind(Book book, boolean isExpired) {
		super.bind(book, isExpired);
	}
}
