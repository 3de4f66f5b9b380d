/*
 * Main book viewer screen: after the base class loads the book and its page state, it inflates the
 * dual-page layout and wires up the book container, the menu and the idle timer. It registers on
 * the shared EventBus at the end of onCreate and unregisters in onDestroy, so the @Subscribe
 * handlers run only in between. Lifecycle callbacks pass pause and resume to the container and the
 * timer and post viewer hints. In blind mode it shows a book card dialog on open, and on exit it
 * rewinds a saved page that reached the book's end.
 */
package com.taldaro.viewer;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.squareup.otto.Subscribe;

import com.belsalin.dialog.BookDialog;
import com.belsalin.dialog.MessageDialog;
import com.belsalin.event.Status;
import com.belsalin.event.WordList;
import com.belsalin.rest.delivery.WordDTO;
import com.belsalin.rest.response.dao.Book;
import com.taldaro.device.ScreenUtils;
import com.taldaro.event.EventBus;
import com.taldaro.event.Timings;
import com.taldaro.sync.IdleTimer;
import com.taldaro.viewer.analysis.PageReadAnalyzer;
import com.taldaro.viewer.event.Overlays;
import com.taldaro.viewer.event.ViewerHints;
import com.taldaro.viewer.main.BookContainer;
import com.taldaro.viewer.menu.MainMenu;
import com.taldaro.viewer.word.WordSearcher;

import java.io.Serializable;

public class BookActivity extends AbsBookActivity {

  /**
   * Created only when the intent carries a Book; it stays null otherwise.
   */
  private PageReadAnalyzer contentAdapter;
  private BookContainer bookContainer;
  private Book book;
  private MainMenu mainMenu;
  /** Backs the book up after the reader has been idle for a while. */
  private IdleTimer idleTimer;

  /**
   * Posted from onCreate, so it runs on a later main-thread pass, after the container has been
   * attached.
   */
  private void setupPagingAfterLayout() {
    applyPagePerView();
    bookContainer.setPagingAnimation(getPagingAnimationType());
    EventBus.post(new Overlays.HighlightOverlay());
  }

  private void onExitDialogClick(DialogInterface dialog, int which) {
    finish();
  }

  @Override
  protected void applyPagingAnimation(int pagingAnimationType) {
    if (bookContainer != null) {
      bookContainer.setPagingAnimation(pagingAnimationType);
    }
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open main menu; only a second press leaves the viewer.
    if (mainMenu != null && mainMenu.isMenuOpen()) {
      mainMenu.resetState();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Pages per view is re-read from preferences, and the container is reset for the new screen
    // configuration.
    applyPagePerView();
    bookContainer.reset();

    EventBus.post(new ViewerHints.ConfigurationChanged());
  }

  @Override
  public void onCreate(Bundle savedInstance) {
    // The base onCreate must run first, because it opens the book and sets blind mode, and both
    // are read below.
    super.onCreate(savedInstance);
    super.setContentView(R.layout.viewer_main_dual);

    // On a normal-size screen this overrides the orientation the base class requested from the
    // book's metadata.
    if (ScreenUtils.isNormalScreenSize(this)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    Serializable object = getIntent().getSerializableExtra("book");
    if (object != null && object instanceof Book) {
      book = (Book) object;
      contentAdapter = new PageReadAnalyzer(this, book);
      BookConfig.bookTitle = book.title;     // 톡북 타이틀 저장
    }
    bookContainer = (BookContainer) findViewById(R.id.book);
    bookContainer.post(this::setupPagingAfterLayout);

    mainMenu = (MainMenu) findViewById(R.id.menu);
    idleTimer = new IdleTimer(this);

    if (BookConfig.isBlindMode) {  // 블라인드 모드일 때 북카드 다이얼로그 표시
      String coverUrl = BookConfig.bookDir + "/thumbnail/t_0001" + ".ipf";

      BookDialog cover = new BookDialog(this, 2, book, coverUrl, ScreenUtils.isNormalScreenSize(this));
      cover.setActionListener((dialog, which) -> {
        dialog.dismiss();
      });
      // The action listener only dismisses the dialog; the cover listener finishes the activity.
      cover.setCoverListener(this::onExitDialogClick);
      cover.show();
    }

    EventBus.register(this);
  }

  @Override
  public void onDestroy() {
    // BookConfig statics survive super.onDestroy, so getBookKey still resolves to the blind-mode
    // key here.
    super.onDestroy();
    if (isFinishing()) {
      if (BookConfig.isBlindMode && book != null) {
        int savedPage = getSavedPage();
        // A saved page at or past end_page is rewound to one before start_page, clamped at 0:
        // start_page 5, end_page 20 and a saved page of 20 give 4.
        if (savedPage >= book.end_page) {
          storeCurrentPage(Math.max(0, book.start_page - 1));
        }
      }
      if (contentAdapter != null) {
        contentAdapter.finishReading();
      }
    }
    EventBus.unregister(this);
  }

  @Subscribe
  public void onMDRCheck(Status.StatusEmpty event) {
    EventBus.post(new Status.Toggle(contentAdapter.isComplete()));
  }

  @Subscribe
  public void onPagePerViewChanged(Overlays.OverlayMode event) {
    storePagePerView(event.mode);
  }

  @Override
  public void onPause() {
    super.onPause();
    bookContainer.onPause();
    idleTimer.stopPinging();

    EventBus.post(new ViewerHints.PauseHint());
  }

  @Subscribe
  @TargetApi(Build.VERSION_CODES.M)
  public void onRequestPermissions(ViewerHints.HintEntry hint) {
    // The hint's text is used as the permission name and its priority as the request code.
    requestPermissions(new String[]{hint.text}, hint.priority);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only request code 5000 is handled, and only the first permission's result is checked.
    if (grantResults.length > 0 && requestCode == 5000) {
      if (grantResults[0] == 0) { // PERMISSION_GRANTED
        EventBus.post(new Timings.Reset());
      } else if (grantResults[0] == -1) { // PERMISSION_DENIED
        Toast.makeText(this, R.string.permission_blocked, Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(this, R.string.permission_not_allowed, Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Resume and pause are paired: the container and the idle pinging start here and stop in
    // onPause.
    bookContainer.onResume();
    idleTimer.startPinging();

    EventBus.post(new ViewerHints.HintG());
  }

  @Override
  public void onUserInteraction() {
    super.onUserInteraction();
    // Every touch or key press resets the idle timer.
    idleTimer.markActivity();
  }

  @Subscribe
  public void onStageComplete(Status.Index status) {
    finish();
  }

  @Subscribe
  public void onStartWordAdding(WordList.WordListHolder words) {
    FrameLayout root = findViewById(R.id.activity_root);
    View wordSearcherView = LayoutInflater.from(this).inflate(R.layout.word_search, root, false);
    // Words are set only when the inflated view is a WordSearcher and the event carries a payload;
    // the view is added in either case.
    if (wordSearcherView != null && wordSearcherView instanceof WordSearcher && words != null) {
      ((WordSearcher) wordSearcherView).setWords(words.words);
    }
    root.addView(wordSearcherView);
  }

  @Subscribe
  public void onViewerClose(ViewerHints.BackClicked event) {
    finish();
  }

  @Subscribe
  public void onWordAdded(WordDTO.Added event) {
    MessageDialog dialog = new MessageDialog(this, R.string.audio_save_success_msg);
    // The window background is transparent so only the dialog's own layout shows, and the dialog
    // closes itself after 1.4 seconds.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.show();
    dialog.dismissAfter(1400L);
  }
}
