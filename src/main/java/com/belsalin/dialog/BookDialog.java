/*
 * Shows a book dialog with a cover image loaded from a file path, plus a title and message chosen
 * by an integer mode. Clicks on a cover icon and an action button are forwarded to listeners the
 * caller supplies. Both constructors pick a horizontal or normal style and then run setup, which
 * builds the views and stores the mode. The dialog is its own dismiss listener: on dismissal it
 * posts a Status.BookRef carrying the stored mode and book to EventBus.
 */
package com.belsalin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsalin.common.R;
import com.belsalin.event.Status;
import com.belsalin.rest.response.dao.Book;
import com.taldaro.event.EventBus;
import com.taldaro.device.ScreenUtils;
import com.taldaro.wrapper.Baskia;

import java.io.File;

public class BookDialog extends Dialog implements DialogInterface.OnDismissListener {
  private Book book;
  /**
   * Mode given at construction; onDismiss sends it as the BookRef position.
   */
  private int mode;
  private ImageView coverView;
  private Button actionButton;

  /**
   * Constructor
   */
  public BookDialog(Context context, int mode, Book book, String path, boolean horizontal) {
    super(context, horizontal ? R.style.BookDialog_Horizontal : R.style.BookDialog);

    // Assigned before setup because the STATE_2 branch reads this book's audio runtime.
    this.book = book;

    setup(context, mode, path);
  }

  /**
   * Leaves book null, so the dismissal event carries a null book.
   */
  public BookDialog(Context context, int mode, String path, boolean horizontal) {
    super(context, horizontal ? R.style.BookDialog_Horizontal : R.style.BookDialog);

    setup(context, mode, path);
  }

  private void setup(Context context, int mode, String path) {
    // The no-title feature must be requested before setContentView installs the layout.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_book);
    setCanceledOnTouchOutside(false);

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    ImageView bookCover = findViewById(R.id.book_cover);
    TextView titleView = findViewById(R.id.book_title);
    TextView messageView = findViewById(R.id.book_message);
    actionButton = findViewById(R.id.book_action);

    this.coverView = findViewById(R.id.book_icon);
    // The clickable icon shows only when ScreenUtils reports a normal screen size; otherwise it is
    // gone and its listener cannot fire.
    this.coverView.setVisibility(ScreenUtils.isNormalScreenSize(context) ? View.VISIBLE : View.GONE);

    setOnDismissListener(this);

    // STATE_2 puts the runtime divided by 60 into diag22, STATE_4 uses fixed texts, and any other
    // mode keeps the layout's own text.
    switch (mode) {
      case Status.STATE_2:
        titleView.setText(R.string.diag21);
        messageView.setText(
            context.getString(R.string.diag22, book.s2_audio_runtime / 60));

        break;

      case Status.STATE_4:
        titleView.setText(R.string.diag41);
        messageView.setText(R.string.diag42);

        break;

      default:
        break;
    }

    this.mode = mode;

    Baskia.loadImage(context, bookCover, new File(path));
  }

  /**
   * The listener goes on the icon view, not on the cover image; which is the clicked view's id.
   */
  public void setCoverListener(DialogInterface.OnClickListener listener) {
    coverView.setOnClickListener((view) -> onCoverClick(listener, view));
  }

  public void setActionListener(DialogInterface.OnClickListener listener) {
    actionButton.setOnClickListener((view) -> onActionClick(listener, view));
  }

  private void onCoverClick(DialogInterface.OnClickListener listener, View view) {
    notifyClick(view.getId(), listener);
  }

  private void onActionClick(DialogInterface.OnClickListener listener, View view) {
    notifyClick(view.getId(), listener);
  }

  public void notifyClick(int which, DialogInterface.OnClickListener listener) {
    if (listener != null) {
      listener.onClick(this, which);
    }
  }

  /**
   * Runs on every dismissal, including one started by a click listener.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    EventBus.post(new Status.BookRef(mode, book));
  }
}
