/*
 * Preset builder for a confirmation that asks whether to delete a book, naming it by title.
 * Confirming runs a DeleteBookTask for the book, and cancelling only closes the dialog; the caller
 * still has to show it.
 */
package com.belsalin.util;

import android.app.AlertDialog;
import android.content.Context;

import com.belsalin.rest.response.dao.Book;
import com.taldaro.brc.R;

public class DeleteBookDialog extends AlertDialog.Builder {

    public DeleteBookDialog(Context context, Book book) {
        super(context);

        setCancelable(true);
        setTitle(context.getString(R.string.delete));
        setMessage(context.getString(R.string.bookshelf_ask_delete, book.title));

        setPositiveButton(context.getResources().getString(R.string.okay), (dialog, which) -> {
            DeleteBookTask task = new DeleteBookTask(context, book);
            task.execute();
        });

        setNegativeButton(context.getResources().getString(R.string.cancel), (dialog, which) -> {
            dialog.cancel();
        });
    }
}
