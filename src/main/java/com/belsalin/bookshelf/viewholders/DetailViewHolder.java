/*
 * A BookViewHolder that, after the base binding, adds the title, the level and series, and a line
 * of extra details. On screens that ScreenUtils does not report as normal size, it also shows the
 * description, the author, and word, page and cefr info.
 */
package com.belsalin.bookshelf.viewholders;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belsalin.bookshelf.BookshelfPrefs;
import com.belsalin.rest.response.dao.Book;
import com.taldaro.brc.R;
import com.taldaro.device.ScreenUtils;

import java.util.Locale;

public class DetailViewHolder extends BookViewHolder {
	private TextView titleView;
	private TextView seriesLevelView;
	private TextView authorView;
	private TextView extraView;
	private TextView descriptionView;

	public DetailViewHolder(Context context, View itemView) {
		super(context, itemView);

		titleView = itemView.findViewById(R.id.tv_title);
		seriesLevelView = itemView.findViewById(R.id.tv_series_level);
		authorView = itemView.findViewById(R.id.tv_author);
		extraView = itemView.findViewById(R.id.tv_extra);
		descriptionView = itemView.findViewById(R.id.tv_description);
	}

	/**
	 * Builds an HTML string for Html.fromHtml. On non-normal screens it starts with word and page
	 * counts, the optional cefr text and a trailing indent, then adds a colored remaining-days
	 * note or an expiry note.
	 */
	private void setExtraInfo(String cefr, int words, int pages, int days, boolean isExpired) {
		String extra = "";

		if (!ScreenUtils.isNormalScreenSize(context)) {
			String wordInfo = context.getString(R.string.bookshelf_list_words, words);
			String pageInfo = context.getString(R.string.bookshelf_list_pages, pages);
			extra += wordInfo + BookshelfPrefs.getIndentSpaces() + pageInfo;
			if (!TextUtils.isEmpty(cefr)) {
				extra += BookshelfPrefs.getIndentSpaces() + context.getString(R.string.bookshelf_list_lexile, cefr);
			}

			extra +=BookshelfPrefs.getIndentSpaces();
		}

		// Remaining days take precedence over expiry. Days 30 shows the remaining-days note, while
		// days 0 or 61 show the expired note only when isExpired is true, and nothing otherwise.
		if (0 < days && days <= 60) {
			extra += String.format(Locale.US, "<font color='#e59708'>%s</font>", context.getString(R.string.bookshelf_list_remain_days, days));
		} else if (isExpired) {
			extra += String.format(Locale.US, "<font color='#df6136'>%s</font>", context.getString(R.string.bookshelf_list_expired));
		}

		extraView.setText(Html.fromHtml(extra));
	}

	@Override
	public void bind(Book book, boolean isExpired) {
		super.bind(book, isExpired);

		// days comes from expire_time via BookshelfPrefs.daysUntil and only drives the extra line.
		int days = BookshelfPrefs.daysUntil(book.expire_time);
		titleView.setText(book.title);
		seriesLevelView.setText(book.lev_title + " / " + book.ser_title);
		if (!ScreenUtils.isNormalScreenSize(context)) {
			descriptionView.setVisibility(View.VISIBLE);
			descriptionView.setText(book.description);
			authorView.setVisibility(View.VISIBLE);
			authorView.setText(context.getString(R.string.bookshelf_list_author, book.author));
		}
		setExtraInfo(book.cefr, book.word_count, book.total_pages, days, isExpired);
	}
}
