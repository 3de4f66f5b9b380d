/*
 * Shows a shelf of sample books under the sample user that onCreate sets. Cached samples appear at
 * once, and a fresh list is always requested from BookQueryApi under subscriberId;
 * onSampleBooksLoaded caches and shows the reply. Download and deletion events from the EventBus
 * go to AllBooksAdapter. Every exit goes through leaveSample, which resumes the adapter's
 * downloads and clears the session and user before finishing, then opens login in PREVIEW or LOGIN
 * state when asked.
 */
package com.belsalin.bookshelf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;

import com.belsalin.ActivityLauncher;
import com.belsalin.BaseActivity;
import com.belsalin.auth.LoginActivity;
import com.belsalin.bookshelf.list.AllBooksAdapter;
import com.belsalin.event.LibraryModels;
import com.belsalin.event.PreviewPrefs;
import com.belsalin.rest.delivery.BookDTO;
import com.belsalin.rest.response.dao.Book;
import com.belsalin.rest.response.dao.User;
import com.belsalin.sync.word.BookQueryApi;
import com.taldaro.view.LoadingDialog;
import com.taldaro.brc.R;
import com.taldaro.event.EventBus;
import com.taldaro.event.Events;
import com.taldaro.session.UserSession;

import java.util.ArrayList;

public class SampleBookshelfActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tags this screen's sample-list request; it comes from the class hash, so every instance uses
     * the same value.
     */
    public final static int subscriberId = SampleBookshelfActivity.class.hashCode();

    private RecyclerView bookList;

    private LoadingDialog loadingDialog;
    private ArrayList<Book> books;
    private AllBooksAdapter bookAdapter;

    private int findBookPosition(String bid) {
        return bookAdapter.indexOfShownBook(bid);
    }

    private void onQuitConfirmed(DialogInterface dialog, int which) {
        leaveSample(LoginActivity.AuthState.PREVIEW, true);
        dialog.dismiss();
    }

    /**
     * Resumes the adapter's downloads, clears UserSession and User, then finishes, and starts
     * login with authState only when startLoginAfterClose is true.
     */
    private void leaveSample(LoginActivity.AuthState authState, boolean startLoginAfterClose) {
        bookAdapter.resumeDownloads();

        UserSession.clear(SampleBookshelfActivity.this);
        User.clear(SampleBookshelfActivity.this);

        finish();
        if (startLoginAfterClose) {
            ActivityLauncher.openLoginWithStatus(SampleBookshelfActivity.this, authState);
        }
    }

    private void confirmQuit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SampleBookshelfActivity.this);
        builder.setTitle(getString(R.string.sample_bookshelf_ask_quit));
        builder.setPositiveButton(R.string.okay, (dialog, which) -> onQuitConfirmed(dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        builder.show();
    }

    private void showCachedBooks() {
        // The current list goes through BookListUtils.refreshBooks, the returned list replaces the
        // adapter's contents, and all rows are redrawn.
        books = BookListUtils.refreshBooks(this, books);
        bookAdapter.setAllBooks(books);
        bookAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly but asks for confirmation, the same as the on-screen back
        // button.
        confirmQuit();
    }

    @Subscribe
    public void onBookDeleted(LibraryModels.Label bookDeleted) {
        // The event's text carries the bid of the deleted book, which the adapter marks as
        // processing.
        bookAdapter.markBookProcessing(bookDeleted.text);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sample_back) {
            confirmQuit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample_bookshelf);
        User.setSampleUser(this);

        loadingDialog = new LoadingDialog(this);

        bookList = findViewById(R.id.sample_list);
        bookList.addItemDecoration(new BookshelfItemDecoration(this, 1));
        bookList.setItemAnimator(new DefaultItemAnimator());
        bookList.setLayoutManager(new LinearLayoutManager(this));
        bookAdapter = new AllBooksAdapter(SampleBookshelfActivity.this);
        bookList.setAdapter(bookAdapter);

        // Show cached samples right away; otherwise wait for the fetch below
        books = Book.cacheSample(SampleBookshelfActivity.this);
        if (books != null && books.size() > 0) {
            showCachedBooks();
        } else {
            // With no cache, the loading dialog stays up until onSampleBooksLoaded dismisses it,
            // whether the fetch succeeds or fails.
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
        // The list is fetched even when the cache was shown, so the cache is refreshed on each
        // visit; the reply arrives as a BookDTO.SampleList event.
        BookQueryApi.fetchSampleBooks(SampleBookshelfActivity.this, subscriberId);

        findViewById(R.id.sample_back).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The session is cleared without opening login only when the activity is finishing, not
        // when it is recreated after a configuration change.
        if (isFinishing()) {
            leaveSample(LoginActivity.AuthState.PREVIEW, false);
        }
    }

    @Subscribe
    public void onDownloadPrepared(Events.Updates.Installed event) {
        EventBus.post(new Events.Errors.Failure(event.data));
    }

    @Subscribe
    public void onDownloadProgressUpdated(Events.Updates.Download download) {
        bookAdapter.onDownloadEvent(download);
    }

    @Subscribe
    public void onDownloadStatusChanged(Events.Updates.Update update) {
        // The book's record is reloaded before the status event is applied, so the adapter works
        // on current data.
        bookAdapter.refreshBookById(update.name);
        bookAdapter.onStatusEvent(update);
    }

    @Subscribe
    public void onLogin(PreviewPrefs.PreviewPrefsEmpty event) {
        // PurchaseActivity posts this from its return-to-login action; the sample is left and
        // login opens in LOGIN state.
        leaveSample(LoginActivity.AuthState.LOGIN, true);
    }

    @Subscribe
    public void onSampleBooksLoaded(BookDTO.SampleList result) {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // On failure the previous list, whether cached or empty, stays on screen and only a toast
        // is shown.
        if (result.success) {
            books = result.response.books;
            Book.cacheSample(this, books);
            showCachedBooks();
        } else {
            Toast.makeText(this, R.string.sample_bookshelf_fail, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The screen closes once the purchased flag is set, which PurchaseActivity does when the
        // store page opens; onDestroy then clears the sample session.
        if (PreviewPrefs.isPurchased(this)) {
            finish();
        }
    }

    @Override
    protected String getScreenName() {
        return "Sample_Bookshelf";
    }
}
