package com.taldaro.viewer.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taldaro.viewer.BookConfig;
import com.taldaro.viewer.res.R;

public class WidgetActivity extends Activity implements
        View.OnClickListener {

    private static final String FILE_PREFIX = "file://";

    private static final String INDEX_FILE = "index.html";

    private String path;
    private String index;

    private WebView webView;


    @SuppressLint("SdCardPath")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before the layout is inflated.
        BookConfig.applyOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget);

        path = getIntent().getStringExtra("path");

        // A missing or empty extra falls back to index.html.
        index = getIntent().getStringExtra("index");
        if (TextUtils.isEmpty(index)) {
            index = INDEX_FILE;
        }

        webView = (WebView) findViewById(R.id.widget_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        // Cache clearing here happens only on API 19 and above, together with the debugging
        // switch, which is enabled only for debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.clearCache(true);
            WebView.setWebContentsDebuggingEnabled(
                    (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                injectMemento();
            }
        });
        webView.loadUrl(FILE_PREFIX + path + index);


        // getIdentifier returns 0 when this package defines no id named widget_close. The listener
        // is attached only when that id exists and the view is present in the inflated layout.
        int closeBtnId = getResources().getIdentifier("widget_close", "id", getPackageName());
        if (closeBtnId != 0 &&
                findViewById(R.id.widget_close) != null) {
            findViewById(R.id.widget_close).setOnClickListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            ViewGroup root = (ViewGroup) webView.getParent();
            if (root != null) {
                root.removeView(webView);
            }
            webView.destroy();
        }
    }

    /**
     * Appends a script tag for the bundled memento.js and calls memento.bootStrap from its onload
     * handler, since the object exists only after the file has run. This repeats on every finished
     * page load.
     */
    private void injectMemento() {
        if (webView != null) {

            String script = "javascript: (function() { var script = document.createElement('script');" +
                    "script.setAttribute('type', 'text/javascript');" +
                    "script.setAttribute('src', 'file:///android_asset/js/memento.js');" +
                    "script.onload = function() { memento.bootStrap(); };document.getElementsByTagName('head')[0].appendChild(script);})()";

            webView.loadUrl(script);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close button is handled; clicks from any other view are ignored.
        if (R.id.widget_close == v.getId()) {
            finish();
        }
    }
}
