/*
 * Lets the user pick one of five reading stages for a single Book passed in the intent, then opens
 * the matching game, book reader or recording screen. onCreate reads the book and its download
 * record and marks which stage buttons are usable from mdr_support and whether both game zip URLs
 * exist. It then selects a starting stage. showStage keeps the label, the checked button and
 * currentStage in step. The start button opens currentStage after a short delay, and
 * onStageComplete advances the selection and sets the book's per-stage completion flags.
 */
package com.belsalin.bookshelf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import com.belsalin.ActivityLauncher;
import com.belsalin.BaseActivity;
import com.belsalin.dialog.InfoDialog;
import com.belsalin.dialog.MessageDialog;
import com.belsalin.event.LibraryModels;
import com.belsalin.rest.delivery.MdrDTO;
import com.belsalin.rest.response.dao.Book;
import com.belsalin.rest.response.dao.User;
import com.belsalin.sync.word.BookApi;
import com.belsalin.util.BookLauncher;
import com.belsalin.util2.MdrProgress;
import com.taldaro.view.LoadingDialog;
import com.taldaro.StoragePaths;
import com.taldaro.brc.R;
import com.taldaro.device.NetworkUtils;
import com.taldaro.device.ScreenUtils;
import com.taldaro.common.io.PathUtils;
import com.taldaro.database.DownloadDao;
import com.taldaro.event.EventBus;
import com.taldaro.wrapper.Baskia;

import java.io.File;
import java.util.Locale;

public class StageChooser extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private RadioButton  showerButton;
    private RadioButton  earButton;
    private RadioButton  eyeButton;
    private RadioButton  mouthButton;
    private RadioButton  brainButton;
    private TextView   stageNameView;

    private ImageView   coverView;
    /**
     * Holds the button of the current stage; onClick checks it again when a tap on an inactive
     * button is refused.
     */
    private CompoundButton checkedStageButton;
    /**
     * Starts at 1, but the showStage call in onCreate replaces it.
     */
    private int         currentStage = 1;
    private ImageView   completeBadge;

    private LoadingDialog loadingDialog;

    private boolean     sampleUser = false;
    private Book        book;
    /**
     * True only when both prev_game_zip_url and rev_game_zip_url are non-empty; stages 1 and 5 are
     * usable only when it is true.
     */
    private boolean     hasBothZipUrls;

    /**
     * Joins the base directory directly to the bid, then adds the zip's file name without its
     * extension. For bid B12 and a URL ending in game_a.zip this gives
     * <base>B12/game_a/index.html.
     */
    public static String buildIndexPath(Book book, String zipUrl) {
        String f = String.format(Locale.US, "%s/%s", StoragePaths.getBaseDir(0) + book.bid, PathUtils.removeExtension(PathUtils.getFileName(zipUrl)));
        return String.format(Locale.US, "%s/index.html", f);
    }

    /**
     * After a completion, moves forward from 1 or 2 always, from 3 only when mdr_support is 1, and
     * from 4 only when both zip URLs exist; otherwise it stays. Because && binds tighter than ||,
     * each stage test pairs with its own condition.
     */
    private int getNextStage() {
        if (currentStage == 1
                || currentStage == 2
                || currentStage == 3 && book.mdr_support == 1
                || currentStage == 4 && this.hasBothZipUrls) {
            return currentStage + 1;
        }

        return currentStage;
    }

    private int getInitialStage() {
        // A completed book opens on stage 3, and so does any book whose mdr_support is not 1.
        if (MdrProgress.isCompleted(book)) {
            return 3;
        }

        // Resume at the first stage that is not completed yet.
        int stageToShow = 3;
        if (book.mdr_support == 1) {
            stageToShow = 1;

            if (book.s1c == 1) {
                stageToShow = 2;
                if (book.s2c == 1) {
                    stageToShow = 3;
                    if (book.s3c == 1) {
                        stageToShow = 4;
                        if (book.s4c == 1) {
                            stageToShow = 5;
                        }
                    }
                }
            }

            // Stage 1 is usable only when both zip URLs exist. For example, mdr_support 1 with
            // every flag at 0 and an empty rev_game_zip_url starts on stage 2, and s1c and s2c set
            // with s3c unset start on 3.
            if (stageToShow == 1 && !this.hasBothZipUrls) {
                stageToShow = 2;
            }
        }

        return stageToShow;
    }

    /**
     * Runs after the post delay and opens whatever stage is current when it fires, not when the
     * button was tapped.
     */
    private void dismissLoadingAndOpenStage() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        openStage(this, currentStage, book);
    }

    /**
     * Stages 1 and 5 open games from the prev and rev zip paths. Stages 2 and 3 open the
     * downloaded book with true and false. Stage 4 opens recording only when online and otherwise
     * shows an offline notice. Any other number does nothing.
     */
    public static void openStage(Context context, final int stage, final Book book) {
        switch (stage) {
            case 5:
                ActivityLauncher.openGame(context, 5, book.bid, book.ser_title, buildIndexPath(book, book.rev_game_zip_url));
                break;
            case 4:
                if (NetworkUtils.isNetworkAvailable(context)) {
                    ActivityLauncher.openRecording(context, book.bid, book.ser_title, book.getBaseDir());
                } else {
                    InfoDialog.InfoDialogShower.showRes(context, R.string.offline_stage_4_require_network);
                }
                break;
            case 3:
                BookLauncher.openDownloadedBook(context, book, false);
                break;
            case 2:
                BookLauncher.openDownloadedBook(context, book, true);
                break;
            case 1:
                ActivityLauncher.openGame(context, 1, book.bid, book.ser_title, buildIndexPath(book, book.prev_game_zip_url));
                break;
            default:

                break;
        }
    }

    /**
     * A non-numeric string only logs the stack trace, and no screen opens.
     */
    public static void openStageFromString(Context context, String stage, final Book book) {
        try {
            int stageToShow = Integer.parseInt(stage);
            openStage(context, stageToShow, book);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress report and the Progress event with the current time are sent only when online
     * and for a non-sample user; the dialog shows in every case.
     */
    private void showLoading() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        if (NetworkUtils.isNetworkAvailable(this) && !User.isSampleUser(this)) {
            BookApi.updateProgress(this, book.bid, currentStage);
            EventBus.post(new LibraryModels.Progress(book.bid, System.currentTimeMillis()));
        }
    }

    /**
     * Sets only the given stage's flag; unknown stage numbers change nothing.
     */
    private void markStageComplete(int stage) {
        switch (stage) {
            case 5:
                book.s5c = 1;
                break;
            case 4:
                book.s4c = 1;
                break;
            case 3:
                book.s3c = 1;
                break;
            case 2:
                book.s2c = 1;
                break;
            case 1:
                book.s1c = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Checking the button can fire onCheckedChanged, which calls showStage again with the same
     * stage. The second setChecked(true) finds the button already checked, so the chain stops
     * there.
     */
    private void showStage(int stage) {
        switch (stage) {
            case 5:
                stageNameView.setText(R.string.bookshelf_mdr_stage_5);
                checkedStageButton = brainButton;
                break;
            case 4:
                stageNameView.setText(R.string.bookshelf_mdr_stage_4);
                checkedStageButton = mouthButton;
                break;
            case 3:
                stageNameView.setText(R.string.bookshelf_mdr_stage_3);
                checkedStageButton = eyeButton;
                break;
            case 2:
                stageNameView.setText(R.string.bookshelf_mdr_stage_2);
                checkedStageButton = earButton;
                break;
            case 1:
                stageNameView.setText(R.string.bookshelf_mdr_stage_1);
                checkedStageButton = showerButton;
                break;
            default:
                break;
        }
        checkedStageButton.setChecked(true);
        currentStage = stage;
    }

    /**
     * With animate, the badge fades to full opacity over 1800 ms with deceleration; without it,
     * opacity is set at once, as onCreate does for a book that is already complete.
     */
    private void animateCompleteBadge(boolean animate) {
        if (animate) {
            completeBadge
                    .animate()
                    .alpha(1f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(1800);
        } else {
            completeBadge.setAlpha(1f);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The uncheck callback is ignored, so only the newly checked button drives showStage.
        if (!isChecked) {
            return;
        }

        switch (buttonView.getId()) {
            case R.id.ic_mdr_brain:
                showStage(5);
                break;
            case R.id.ic_mdr_mouth:
                showStage(4);
                break;
            case R.id.ic_mdr_eye:
                showStage(3);
                break;
            case R.id.ic_mdr_ear:
                showStage(2);
                break;
            case R.id.ic_mdr_shower:
                showStage(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ic_mdr_shower:
            case R.id.ic_mdr_ear:
            case R.id.ic_mdr_brain:
            case R.id.ic_mdr_mouth:
                // An inactive stage shows a 2400 ms message naming the stage from the view tag,
                // then restores the check on the current stage's button, so the stage does not
                // change. The always-active eye button has no case here.
                if (!v.isActivated()) {
                    MessageDialog dialog = new MessageDialog(this, getString(R.string.alert_book_not_support_stage, v.getTag()));
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.dismissAfter(2400L);
                    dialog.show();

                    checkedStageButton.setChecked(true);
                }

                break;
            case R.id.mdr_start_read:
                showLoading();
                // The stage screen opens 380 ms after the loading dialog appears, via coverView's
                // message queue on the UI thread.
                coverView.postDelayed(this::dismissLoadingAndOpenStage, 380);

                break;
            case R.id.mdr_read_note:
                // Notes need a logged-in, non-sample user and a network connection.
                if (sampleUser) {
                    Toast.makeText(this, R.string.alarm_need_login_menu, Toast.LENGTH_LONG).show();
                } else if (NetworkUtils.isNetworkAvailable(this)) {
                    ActivityLauncher.openNote(this, book.bid, book);
                } else {
                    InfoDialog.InfoDialogShower.showRes(this, R.string.note_network_required_featured);
                }
                break;
            case R.id.delete_read_history:
                if (sampleUser) {
                    Toast.makeText(this, R.string.alarm_need_login_menu, Toast.LENGTH_LONG).show();
                } else {
                    // The size of the stage_chooser view is passed to the delete screen, which
                    // opens with a slide-up transition.
                    View content = findViewById(R.id.stage_chooser);
                    ActivityLauncher.openDeleteReadHistory(this, book, content.getWidth(), content.getHeight());
                    overridePendingTransition(R.anim.slide_up, R.anim.step_back);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_stage_choose);

        sampleUser = User.isSampleUser(this);
        // The intent must carry the Book as a Serializable extra named book. Its download record
        // and the zip-URL check must exist before getInitialStage and the button setup read them.
        book = (Book) getIntent().getSerializableExtra("book");
        book.item = DownloadDao.getInstance(this).getUserDownload(book.bid);
        this.hasBothZipUrls = !TextUtils.isEmpty(book.prev_game_zip_url) && !TextUtils.isEmpty(book.rev_game_zip_url);

        stageNameView = findViewById(R.id.mdr_stage_name);
        coverView = findViewById(R.id.book_cover);
        completeBadge = findViewById(R.id.book_mdr_complete_badge);
        final int stage = getInitialStage();

        showerButton = findViewById(R.id.ic_mdr_shower);
        // Shower and brain (stages 1 and 5) need mdr_support 1 and both zip URLs, ear and mouth
        // need mdr_support 1, and eye (stage 3) is always active.
        showerButton.setActivated(book.mdr_support == 1 && this.hasBothZipUrls);
        showerButton.setOnClickListener(this);

        earButton = findViewById(R.id.ic_mdr_ear);
        earButton.setActivated(book.mdr_support == 1);
        earButton.setOnClickListener(this);

        eyeButton = findViewById(R.id.ic_mdr_eye);
        eyeButton.setActivated(true);
        eyeButton.setOnClickListener(this);

        mouthButton = findViewById(R.id.ic_mdr_mouth);
        mouthButton.setActivated(book.mdr_support == 1);
        mouthButton.setOnClickListener(this);

        brainButton = findViewById(R.id.ic_mdr_brain);
        brainButton.setActivated(book.mdr_support == 1 && this.hasBothZipUrls);
        brainButton.setOnClickListener(this);

        // Only supported buttons get a check listener, so checking an unsupported one never
        // changes the stage; a book without mdr_support gets no listeners and stays on stage 3.
        if (book.mdr_support == 1) {
            earButton.setOnCheckedChangeListener(this);
            eyeButton.setOnCheckedChangeListener(this);
            mouthButton.setOnCheckedChangeListener(this);

            if (this.hasBothZipUrls) {
                showerButton.setOnCheckedChangeListener(this);
            }

            if (this.hasBothZipUrls) {
                brainButton.setOnCheckedChangeListener(this);
            }
        }

        // Called after the listeners are attached, so the first selection also passes through
        // onCheckedChanged.
        showStage(stage);

        if (MdrProgress.isCompleted(book)) {
            animateCompleteBadge(false);
        }

        // On compact screens the note and delete-history buttons are hidden, though they still get
        // click listeners below.
        if (ScreenUtils.isCompactScreen(this)) {
            findViewById(R.id.mdr_read_note).setVisibility(View.GONE);
            findViewById(R.id.delete_read_history).setVisibility(View.GONE);
        }

        findViewById(R.id.mdr_start_read).setOnClickListener(this);
        findViewById(R.id.mdr_read_note).setOnClickListener(this);
        findViewById(R.id.delete_read_history).setOnClickListener(this);

        Baskia.loadImage(this, coverView, new File(book.getBaseDir() + "/thumbnail/t_0001.ipf"), R.drawable.thumbnail_default);
    }

    /**
     * Runs when the bus delivers a completion. The selection moves on with getNextStage before the
     * flag is set, and the badge animates only when this completion is the one that makes the book
     * complete.
     */
    @Subscribe
    public void onStageComplete(MdrDTO.StageComplete complete) {
        final int nextStage = getNextStage();
        showStage(nextStage);

        if (!MdrProgress.isCompleted(book)) {
            markStageComplete(complete.stage);

            if (MdrProgress.isCompleted(book)) {
                animateCompleteBadge(true);
            }
        }
    }

}
