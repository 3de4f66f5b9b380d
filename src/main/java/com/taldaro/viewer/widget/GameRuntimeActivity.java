package com.taldaro.viewer.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taldaro.download.DownloadUtils;
import com.taldaro.viewer.res.R;

public class GameRuntimeActivity extends Activity {

    private static final String FILE_PREFIX = "file://";

    private static final String INDEX_FILE = "index.html";

    private String contentId;
    private String contentBaseUrl;
    /**
     * Ends with a slash because it is passed unchanged to the loader's setBaseURL, unlike
     * contentBaseUrl.
     */
    private String engineBaseUrl;

    private WebView webView;

    @SuppressLint("SdCardPath")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget);

        contentId = getIntent().getStringExtra("content_id");

        // Set resource base path
        contentBaseUrl = FILE_PREFIX + DownloadUtils.getGameDir("content");
        engineBaseUrl = FILE_PREFIX + DownloadUtils.getGameDir("engine") + "/";

        webView = (WebView) findViewById(R.id.widget_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);

        // The file-URL access setters exist only from API 16, so older devices keep their
        // defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // Remote debugging of page scripts is turned on only when the manifest marks the app
        // debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(
                    (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        // Passing true also clears disk files, so the first load reads the content from its
        // directory rather than from a cached copy.
        webView.clearCache(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.setWebChromeClient(new WebChromeClient());
        // onPageFinished fires for every completed page load, so each navigation inside the
        // content gets the loader injected again.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                injectEngineLoader();
            }
        });
        // Loaded last so the client above is already in place when the first onPageFinished
        // arrives.
        webView.loadUrl(contentBaseUrl + "/" + contentId + "/" + INDEX_FILE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The view is removed from its parent before destroy(), so the layout no longer holds a
        // destroyed view.
        if (webView != null) {
            ViewGroup root = (ViewGroup) webView.getParent();
            if (root != null) {
                root.removeView(webView);
            }
            webView.destroy();
        }
    }

    /**
     * Runs a javascript: URL that appends a script tag for the bundled loader to the page head.
     * engineLoader.setBaseURL is called only in the tag's onload handler, because that object
     * exists only after the file has run. engineBaseUrl is spliced into a single-quoted string
     * literal.
     */
    private void injectEngineLoader() {
        if (webView != null) {
            // Inject engine loader
            String script = "javascript: (function() {" +
                    "var script = document.createElement('script');" +
                    "script.setAttribute('type', 'text/javascript');" +
                    "script.setAttribute('src', 'file:///android_asset/engine_loader/engine_loader.js');" +
                    "script.onload = function() {  engineLoader.setBaseURL('" + engineBaseUrl + "'); };" +
                    "document.getElementsByTagName('head')[0].appendChild(script);" +
                    "})();";
            webView.loadUrl(script);
        }
    }
}
