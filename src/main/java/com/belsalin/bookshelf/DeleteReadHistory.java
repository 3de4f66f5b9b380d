/*
 * Lets the user choose which kinds of reading history to wipe for one book (last read page, pen
 * drawings and page notes, answers, recordings) and removes them in the background. onCreate loads
 * the Book from the intent, wires five checkboxes whose shared listener keeps the "all" box in
 * step with the others, and sizes the root view from optional width and height extras. Submit
 * checks the selection, requires a network when recordings are chosen, and asks for confirmation.
 * Confirming starts DeleteTask, which copies the checkbox states, deletes off the main thread,
 * then shows a toast and closes the screen.
 */
package com.belsalin.bookshelf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belsalin.BaseActivity;
import com.belsalin.dialog.InfoDialog;
import com.belsalin.rest.response.dao.Book;
import com.belsalin.sync.word.StudyApi;
import com.taldaro.view.LoadingDialog;
import com.taldaro.brc.R;
import com.taldaro.database.AnsweredStore;
import com.taldaro.database.DownloadDao;
import com.taldaro.database.DrawingDao;
import com.taldaro.database.LastPageDao;
import com.taldaro.database.NoteDao;
import com.taldaro.device.NetworkUtils;
import com.taldaro.viewer.BookConfig;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class DeleteReadHistory extends BaseActivity implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Read from the "book" intent extra in onCreate, with its item replaced by the stored download
     * record; its bid, base directory and title drive every deletion and the closing toast.
     */
    private Book book;

    private CheckBox deleteAllBox;
    private CheckBox penBox;
    private CheckBox recordingBox;
    private CheckBox lastPageBox;
    private CheckBox answerBox;

    @Override
    public void finish() {
        super.finish();
        // The exit animation is applied after finishing, so it also runs when DeleteTask closes
        // the screen.
        overridePendingTransition(R.anim.step_in, R.anim.slide_down);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking or unchecking "all" copies that state to the four specific boxes, and each of
        // those setChecked calls re-enters this method through the else branch.
        if (buttonView.getId() == R.id.bookshelf_delete_all) {
            lastPageBox.setChecked(isChecked);
            penBox.setChecked(isChecked);
            answerBox.setChecked(isChecked);
            recordingBox.setChecked(isChecked);
        } else {
            // Unchecking any single box clears "all", but checking one never sets "all", even when
            // the other three are already checked.
            if (!isChecked) {
                // Uncheck "all" without cascading back to the other boxes
                deleteAllBox.setOnCheckedChangeListener(null);
                deleteAllBox.setChecked(false);
                deleteAllBox.setOnCheckedChangeListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bookshelf_delete_back) {
            finish();
            return;
        }

        if (id == R.id.bookshelf_delete_submit) {
            // The "all" box is not tested here because it only mirrors the four others, so at
            // least one specific box must be on.
            if (!lastPageBox.isChecked() && !penBox.isChecked() && !answerBox.isChecked() && !recordingBox.isChecked()) {
                Toast.makeText(this, R.string.note_delete_none_selected, Toast.LENGTH_LONG).show();
            } else if (recordingBox.isChecked() && !NetworkUtils.isNetworkAvailable(this)) {
                InfoDialog.InfoDialogShower.showRes(this, R.string.note_network_required_delete_record);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.alert_read_history_delete_confirm);
                // Nothing is deleted until the user confirms, and cancelling only closes the
                // dialog.
                builder.setPositiveButton(R.string.okay, (dialog1, which) -> startDelete(dialog1, which));
                builder.setNegativeButton(R.string.cancel, (dialog2, which) -> dialog2.cancel());
                builder.show();
            }
        }
    }

    private void startDelete(DialogInterface dialog, int which) {
        // The task gets the application context for database and API work, while its loading
        // dialog and finish still use this activity.
        new DeleteTask(getApplicationContext()).execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delete_read_history);
        // A missing "book" extra leaves book null and the next line throws, so callers must always
        // pass it.
        book = (Book) getIntent().getSerializableExtra("book");
        book.item = DownloadDao.getInstance(this).getUserDownload(book.bid);
        deleteAllBox = findViewById(R.id.bookshelf_delete_all);
        deleteAllBox.setOnCheckedChangeListener(this);
        lastPageBox = findViewById(R.id.bookshelf_delete_lastpage);
        lastPageBox.setOnCheckedChangeListener(this);
        penBox = findViewById(R.id.bookshelf_delete_pen);
        penBox.setOnCheckedChangeListener(this);
        answerBox = findViewById(R.id.bookshelf_delete_answer);
        answerBox.setOnCheckedChangeListener(this);
        recordingBox = findViewById(R.id.bookshelf_delete_recording);
        recordingBox.setOnCheckedChangeListener(this);
        findViewById(R.id.bookshelf_delete_back).setOnClickListener(this);
        findViewById(R.id.bookshelf_delete_submit).setOnClickListener(this);

        applyDialogSize();
    }

    private void applyDialogSize() {
        ViewGroup.LayoutParams params = findViewById(R.id.delete_read_history).getLayoutParams();
        // Missing extras fall back to WRAP_CONTENT, and the values are applied as layout sizes in
        // pixels.
        params.width = getIntent().getIntExtra("width", ViewGroup.LayoutParams.WRAP_CONTENT);
        params.height = getIntent().getIntExtra("height", ViewGroup.LayoutParams.WRAP_CONTENT);
        findViewById(R.id.delete_read_history).setLayoutParams(params);
    }

    @Override
    protected String getScreenName() {
        return null;
    }

    /**
     * onPreExecute shows the loading dialog on the UI thread, doInBackground runs the deletions,
     * and onPostExecute dismisses the dialog, shows a toast and finishes.
     */
    private class DeleteTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private boolean deleteLastPage;
        private boolean deletePen;
        private boolean deleteAnswer;
        private boolean deleteRecording;
        private LoadingDialog progressDialog;


        public DeleteTask(Context context) {
            this.context = context;
            // States are copied at construction on the UI thread, so the background thread never
            // reads views; the null checks make an unset box count as unchecked.
            this.deleteLastPage = lastPageBox != null && lastPageBox.isChecked();
            this.deletePen = penBox != null && penBox.isChecked();
            this.deleteAnswer = answerBox != null && answerBox.isChecked();
            this.deleteRecording = recordingBox != null && recordingBox.isChecked();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (deleteLastPage) {
                LastPageDao.getInstance(context).deleteByBook(book.bid);
                // Last-page entries are also stored under the bid with a "BLIND" suffix, so both
                // keys are cleared.
                LastPageDao.getInstance(context).deleteByBook(book.bid + "BLIND");
            }

            if (deletePen) {
                String notesDirPath = BookConfig.getPageNotesDirFor(book.getBaseDir());
                File notesDir = new File(notesDirPath);
                // An absent directory is skipped, and an IOException while deleting is only
                // printed; the drawing rows are removed either way.
                if (notesDir.exists()) {
                    try {
                        FileUtils.deleteDirectory(notesDir);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                DrawingDao.getInstance(context).deleteByBook(book.bid);
            }

            if (deleteAnswer) {
                AnsweredStore.getInstance(context).deleteByBook(book.bid);
            }

            // Recordings are removed in three places: the local files, the NoteDao rows and the
            // server copy through StudyApi.
            if (deleteRecording) {
                String recordingDirPath = BookConfig.getRecordingDirFor(book.getBaseDir());
                File recordingDir = new File(recordingDirPath);
                if (recordingDir.exists()) {
                    try {
                        FileUtils.deleteDirectory(recordingDir);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                NoteDao.getInstance(context).deleteByBook(book.bid);
                StudyApi.deleteRecordings(context, book.bid);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The toast uses the application context so it outlives this activity, which finish
            // closes right after.
            Toast.makeText(context, context.getString(R.string.bookshelf_delete_success, book.title),
                    Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        protected void onPreExecute() {
            // This uses the activity rather than the stored application context, because a dialog
            // needs an activity window.
            progressDialog = new LoadingDialog(DeleteReadHistory.this);
            progressDialog.show();
        }
    }
}
