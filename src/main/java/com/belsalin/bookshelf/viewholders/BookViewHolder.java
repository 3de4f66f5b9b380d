/*
 * Binds one Book to a bookshelf row and keeps the row in step with that Book as it changes. bind
 * stores the Book, forcing status 11 when expired, then draws stage icons, download widgets, cover
 * and the greyed expired style. The public on*Event methods update that same Book when the id
 * matches and redraw only the affected part. Click handlers branch on book.status to open the
 * book, start a download, post an event, show a toast or offer deletion.
 */
package com.belsalin.bookshelf.viewholders;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.belsalin.ActivityLauncher;
import com.belsalin.bookshelf.BookshelfActivity;
import com.belsalin.bookshelf.BookshelfPrefs;
import com.belsalin.bookshelf.list.BookshelfAdapter;
import com.belsalin.rest.response.dao.Book;
import com.belsalin.util.DeleteBookDialog;
import com.belsalin.util2.MdrProgress;
import com.belsalin.view.ProgressWheel;
import com.taldaro.brc.R;
import com.taldaro.event.EventBus;
import com.taldaro.event.Events;
import com.taldaro.wrapper.Baskia;

import java.io.File;

public class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
	protected Context context;
	protected Book book;
	protected ImageView cover;
	protected ImageView completeBadge;
	protected String activityClassName = BookshelfActivity.class.getName();

	/**
	 * Records whether the expired style is applied to this recycled view, so bind switches the
	 * style only when the expiry state differs from what the view already shows.
	 */
	protected boolean dimmed;

	private View downloadWrapper;

	private ProgressWheel downloadProgress;
	private ImageView downloadIcon;
	private ImageView downloadCloud;

	private ImageView warmUpIcon;
	private ImageView listenUpIcon;
	private ImageView readingIcon;
	private ImageView speakUpIcon;
	private ImageView wrapUpIcon;

	public BookViewHolder(Context context, View itemView) {
		super(itemView);
		this.context = context;

		this.cover = itemView.findViewById(R.id.iv_book_cover);

		this.downloadWrapper = itemView.findViewById(R.id.bookshelf_download_wrapper);
		this.downloadProgress = itemView.findViewById(R.id.bookshelf_download_progress);
		this.downloadIcon = itemView.findViewById(R.id.bookshelf_download_icon);
		this.downloadCloud = itemView.findViewById(R.id.bookshelf_download_cloud);

		this.completeBadge = itemView.findViewById(R.id.iv_mdr_complete_badge);

		this.warmUpIcon = itemView.findViewById(R.id.mdr_warm_up);
		this.listenUpIcon = itemView.findViewById(R.id.mdr_listen_up);
		this.readingIcon = itemView.findViewById(R.id.mdr_reading);
		this.speakUpIcon = itemView.findViewById(R.id.mdr_speak_up);
		this.wrapUpIcon = itemView.findViewById(R.id.mdr_wrap_up);

		dimmed = false;
	}

	/**
	 * Each stage icon is selected when its flag on the book equals 1. The badge is shown only when
	 * MdrProgress reports the book completed, and is otherwise removed from layout.
	 */
	private void updateStageIcons() {
		warmUpIcon.setSelected(book.s1c == 1);
		listenUpIcon.setSelected(book.s2c == 1);
		readingIcon.setSelected(book.s3c == 1);
		speakUpIcon.setSelected(book.s4c == 1);
		wrapUpIcon.setSelected(book.s5c == 1);

		completeBadge.setVisibility(MdrProgress.isCompleted(book) ? View.VISIBLE : View.GONE);
	}

	private void setDownloaded(long downloaded) {
		book.downloaded = downloaded;
		downloadProgress.setProgress(getDownloadProgress());
	}

	/**
	 * Each status group decides which download views show, whether the wheel spins, whether
	 * progress goes to the primary or the secondary bar, and which icon is drawn. A status not
	 * listed leaves the views as they were.
	 */
	private void updateDownloadState() {
		final int status = book.status;
		switch (status) {
			case 5:
			case 6:
				downloadWrapper.setVisibility(View.VISIBLE);
				downloadCloud.setVisibility(View.VISIBLE);
				downloadProgress.stopSpinning();
				downloadProgress.setProgress(0);
				downloadProgress.setSecondaryProgress(getDownloadProgress());
				downloadIcon.setImageResource(R.drawable.ic_download_stop);
				break;
			case 1:
			case 3:
				downloadWrapper.setVisibility(View.VISIBLE);
				downloadCloud.setVisibility(View.VISIBLE);
				downloadProgress.setSecondaryProgress(0);
				downloadProgress.setProgress(getDownloadProgress());
				downloadIcon.setImageResource(R.drawable.ic_download_inprogress);
				break;
			case 9:
			case 10:
				downloadWrapper.setVisibility(View.VISIBLE);
				downloadCloud.setVisibility(View.VISIBLE);
				downloadProgress.setProgress(0);
				downloadProgress.spin();
				downloadIcon.setImageResource(R.drawable.ic_download_unzip);
				break;
			case 2:
				downloadWrapper.setVisibility(View.VISIBLE);
				downloadCloud.setVisibility(View.VISIBLE);
				downloadProgress.setProgress(0);
				downloadProgress.setSecondaryProgress(getDownloadProgress());
				downloadIcon.setImageResource(R.drawable.ic_download_pending);
				break;
			// Status 7 keeps only the cloud visible, while 4 and 11 hide both; 4 also stops any
			// spinning started for statuses 9 or 10.
			case 7:
				downloadCloud.setVisibility(View.VISIBLE);
				downloadWrapper.setVisibility(View.GONE);
				break;
			case 4:
				downloadProgress.stopSpinning();
				downloadWrapper.setVisibility(View.GONE);
				downloadCloud.setVisibility(View.GONE);
				break;
			case 11:
				downloadWrapper.setVisibility(View.GONE);
				downloadCloud.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Prefers the local thumbnail file under the book's base directory and falls back to
	 * book.cover_img, with the default thumbnail as placeholder in both cases.
	 */
	private void loadCover() {
		if (new File(book.getBaseDir() + "/thumbnail/t_0001.ipf").exists()) {
			Baskia.loadImage(context, cover, new File(book.getBaseDir() + "/thumbnail/t_0001.ipf"), R.drawable.thumbnail_default);
		} else {
			Baskia.loadImage(context, cover, book.cover_img, R.drawable.thumbnail_default);
		}
	}

	/**
	 * Greys the cover by setting saturation to zero and lowering alpha, and disables the stage
	 * icons; clearExpiredStyle undoes each of these steps.
	 */
	private void applyExpiredStyle() {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0f);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		cover.setColorFilter(filter);
		cover.setAlpha(0.85f);
		warmUpIcon.setEnabled(false);
		listenUpIcon.setEnabled(false);
		readingIcon.setEnabled(false);
		speakUpIcon.setEnabled(false);
		wrapUpIcon.setEnabled(false);
		dimmed = true;
	}

	private void clearExpiredStyle() {
		cover.setColorFilter(null);
		cover.setAlpha(1f);
		warmUpIcon.setEnabled(true);
		listenUpIcon.setEnabled(true);
		readingIcon.setEnabled(true);
		speakUpIcon.setEnabled(true);
		wrapUpIcon.setEnabled(true);
		dimmed = false;
	}

	// Progress of the wheel, scaled to 0..360.
	private int getDownloadProgress() {
		final int progress;
		if (book.totalSize > 0) {
			// The 360L makes the multiplication long before dividing: downloaded 250 of totalSize
			// 1000 gives 360 * 250 / 1000 = 90. A totalSize of zero or less yields 0 instead of
			// dividing by zero.
			progress = (int) (360L * book.downloaded / book.totalSize);
		} else {
			progress = 0;
		}
		return progress;
	}

	/**
	 * Only books of type 0 are opened; for any other type a click in status 4 does nothing.
	 */
	private void openBook() {
		if (book.type == 0) {
			ActivityLauncher.openStageChooser(context, book, activityClassName);
		}
	}

	/**
	 * When the ids match, marks the stage given by flagChange.value (1 to 5) as done. Any other
	 * value changes no flag but still redraws the icons.
	 */
	public void onStageEvent(BookshelfAdapter.FlagChange flagChange) {
		if (book.bid.equals(flagChange.bookId)) {
			switch (flagChange.value) {
				case 1:
					book.s1c = 1;
					break;
				case 2:
					book.s2c = 1;
					break;
				case 3:
					book.s3c = 1;
					break;
				case 4:
					book.s4c = 1;
					break;
				case 5:
					book.s5c = 1;
					break;
			}

			updateStageIcons();
		}
	}

	public void bind(Book book, boolean isExpired) {
		this.book = book;
		// Overwrites the shared Book's status with 11 when expired, so later clicks, long clicks
		// and redraws treat it as expired.
		this.book.status = isExpired ? 11 : book.status;

		itemView.setOnClickListener(this);
		itemView.setOnLongClickListener(this);

		updateStageIcons();
		updateDownloadState();
		setDownloaded(book.downloaded);
		loadCover();

		if (isExpired != dimmed) {
			if (isExpired) {
				applyExpiredStyle();
			} else {
				clearExpiredStyle();
			}
		}
	}

	public void onProgressEvent(Events.Updates.Download download) {
		if (book.bid.equals(download.id)) {
			book.downloaded = download.size;
			setDownloaded(book.downloaded);
		}
	}

	/**
	 * update.name is compared to the book id and update.version becomes the new status. Reaching
	 * status 4 reloads the cover so a local thumbnail can be picked up.
	 */
	public void onStatusEvent(Events.Updates.Update update) {
		if (book.bid.equals(update.name)) {
			book.status = (update.version);
			if (book.status == 4) {
				loadCover();
			}
			updateDownloadState();
		}
	}

	public void setActivityClassName(String activityClassName) {
		this.activityClassName = activityClassName;
	}

	@Override
	public void onClick(View v) {
		switch (book.status) {
			case 4:
				// open
				openBook();
				break;
			case 5:
			case 6:
			case 10:
				BookshelfPrefs.startDownload(context, book, false);
				break;
			case 1:
			case 3:
				// Turns the wheel's 0..360 value back into a downloaded count: progress 90 with
				// totalSize 1000 gives 1000 * 90 / 360 = 250. That value is then kept as secondary
				// progress.
				int progress = downloadProgress.getProgress();
				book.downloaded = book.totalSize * progress / 360L;
				downloadProgress.setSecondaryProgress(progress);

				EventBus.post(new Events.Errors.InvalidName(book.bid));
				break;
			case 2:
				EventBus.post(new Events.Errors.InvalidName(book.bid));
				break;
			case 7:
				BookshelfPrefs.startDownload(context, book, true);
				break;
			case 11:
				// expired
				Toast.makeText(context, R.string.alert_book_expired, Toast.LENGTH_LONG).show();
				break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// The dialog is offered unless status is 3 or 7, or status is 11 with no item. Returning
		// true consumes the long click.
		if (3 != book.status && 7 != book.status && (11 != book.status || book.item != null)) {
			new DeleteBookDialog(context, book).show();
			return true;
		}
		return false;
	}
}
