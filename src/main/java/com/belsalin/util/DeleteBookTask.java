/*
 * Deletes a book from the device in the background behind a loading dialog. It removes the book's
 * rows from six stores by book id, then deletes its base directory and its folder under content/.
 * When done, it posts a LibraryModels.Label event with the book id and series index.
 */
package com.belsalin.util;

import android.content.Context;
import android.os.AsyncTask;

import com.belsalin.bookshelf.BookListUtils;
import com.belsalin.event.LibraryModels;
import com.belsalin.rest.response.dao.Book;
import com.taldaro.view.LoadingDialog;
import com.taldaro.StoragePaths;
import com.taldaro.database.AnsweredStore;
import com.taldaro.database.BookmarkStore;
import com.taldaro.database.DownloadDao;
import com.taldaro.database.DrawingDao;
import com.taldaro.database.LastPageDao;
import com.taldaro.database.NoteDao;
import com.taldaro.event.Events;
import com.taldaro.event.EventBus;
import com.taldaro.util.file.DirectoryUtils;

public class DeleteBookTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private Book book;
    private LoadingDialog progressDialog;

    public DeleteBookTask(Context context, Book book) {
        this.context = context;
        this.book = book;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new LoadingDialog(context);
        progressDialog.show();

        // A book without an item is refreshed first, before the status check below and the
        // directory deletion that reads it.
        if (book.item == null) {
            BookListUtils.refreshBook(context, book);
        }

        // A status other than 4 posts a MissingFile error, yet the deletion still goes ahead.
        if (book.status != 4) {
            EventBus.post(new Events.Errors.MissingFile(book.bid));
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        String bid = book.bid;
        DownloadDao.getInstance(context).deleteBookWithFlag(bid, true);
        LastPageDao.getInstance(context).deleteByBook(bid);
        AnsweredStore.getInstance(context).deleteByBook(bid);
        BookmarkStore.getInstance(context).deleteByBook(bid);
        DrawingDao.getInstance(context).deleteByBook(bid);
        NoteDao.getInstance(context).deleteByBook(bid);

        // Files are removed after the rows, from two places: the book's own base directory and the
        // content/<bid> folder under base directory 0.
        DirectoryUtils.deleteDirectory(book.getBaseDir());
        DirectoryUtils.deleteDirectory(StoragePaths.getBaseDir(0) + "content/" + book.bid);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Posted on the main thread after the dialog is dismissed.
        EventBus.post(new LibraryModels.Label(book.bid, book.ser_idx));
    }
}
