/*
 * Shows a web game in a WebView loaded from the launching intent's path, either from the network
 * or from a local file. After every page load the activity calls the page's setType with the book
 * id and language, and the page can call back through a bridge named tapas. The bridge's exit
 * either reports stage completion through StudyApi.completeStage and then closes, or just closes.
 * Back asks for confirmation before closing.
 */
package com.belsalin.game;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsalin.BaseActivity;
import com.belsalin.sync.word.StudyApi;
import com.belsalin.dialog.TwoButtonDialog;
import com.taldaro.brc.R;

import java.util.Locale;

public class GameActivity extends BaseActivity {

    /**
     * Methods marked JavascriptInterface are called on a WebView background thread, not the main
     * thread.
     */
    final class JavascriptBridge {

        public JavascriptBridge() {

        }

        /**
         * @param affected 1이면 완료를 보고한 뒤 종료
         */
        @JavascriptInterface
        public void exit(int affected) {
            // Any other value skips the report but still closes the screen.
            if (affected == 1) {
                reportCompletion();
            }
            finish();
        }

    }

    private static final String FILE_PREFIX = "file://";
    /**
     * The hash of the Class object stays the same for the whole process, so every completion
     * report from this screen passes the same value.
     */
    private static final int CLASS_HASH = GameActivity.class.hashCode();
    private WebView webView;
    private String bookId;
    private String series;
    private int stage;
    private int completed = 0;
    private long startTime;

    /**
     * Sends this activity, CLASS_HASH and the intent's book id and stage to
     * StudyApi.completeStage.
     */
    private void reportCompletion() {
        completed = 1;
        StudyApi.completeStage(this, CLASS_HASH, bookId, stage);
    }

    /**
     * Matches DialogInterface.OnClickListener, so it can be passed below as a method reference.
     */
    private void onExitConfirmed(DialogInterface dialog, int choice) {
        dialog.dismiss();
        finish();
    }

    @Override
    protected String getScreenName() {
        // Stage 1 reports "MDR_WarmUp"; any other stage, including the default 0 when the intent
        // has no stage extra, reports "MDR_WrapUp".
        return (stage != 1) ? "MDR_WrapUp" : "MDR_WarmUp";
    }

    @Override
    public void onBackPressed() {
        // If building or showing the dialog throws a RuntimeException, the catch closes the screen
        // so back still works.
        try {
            TwoButtonDialog dialog = new TwoButtonDialog(this, "", R.string.game_confirm_exit);
            // Choosing no only dismisses the dialog and leaves the game running.
            dialog.setFirstButton(R.string.no, (dialog1, choice) -> {
                dialog1.dismiss();
            });
            dialog.setSecondButton(R.string.yes, this::onExitConfirmed);
            dialog.show();

        } catch (RuntimeException exc) {
            finish();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        String path = getIntent().getStringExtra("path");
        bookId = getIntent().getStringExtra("bid");
        series = getIntent().getStringExtra("series");
        // Defaults to 0 when the extra is missing.
        stage = getIntent().getIntExtra("stage", 0);

        startTime = System.currentTimeMillis();

        webView = (WebView) findViewById(R.id.game_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // Lets game audio and video start without a tap on the page.
        if (Build.VERSION.SDK_INT >= 17) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= 19) {
            // Only in debuggable builds: the cache is cleared, disk files included, so fresh
            // assets load, and the WebView can be inspected remotely.
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                webView.clearCache(true);
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        webView.getSettings().setDomStorageEnabled(true);
        // Page scripts reach the bridge as tapas, for example tapas.exit(1).
        webView.addJavascriptInterface(new GameActivity.JavascriptBridge(), "tapas");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Runs after every finished page load, not only the first. With bookId B12 and an
                // English locale the URL is javascript:setType('android', 'B12' , 'en');.
                webView.loadUrl("javascript:setType('android', '" + bookId + "' , '" + Locale.getDefault().getLanguage() + "');");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load every link itself instead of passing it
                // to another app.
                return false;
            }
        });
        webView.clearHistory();
        if (path.startsWith("http")) {
            webView.loadUrl(path);
        } else {
            webView.loadUrl(FILE_PREFIX + path);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // webView stays null if onCreate never reached findViewById; destroy frees the WebView's
        // resources.
        if (null != webView) {
            webView.destroy();
        }
    }

}
