package com.fenvotec.space.android.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.utility.Utils;

/**
 * Shows a page in a WebView: the String extra "url" of the implicit action
 * com.fenvotec.space.android.setting.WEBVIEW, or the text, HTML, .c or .java file whose file Uri is
 * the intent data. A file on Space is read through the local stream server.
 */
public class HTMLViewerActivity extends Activity {
    private static final String TAG = HTMLViewerActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });

        String url = getIntent().getStringExtra("url");
        Uri uri = getIntent().getData();
        if (url == null && uri != null) {
            url = SpaceApplication.getApplication(this).isForSpace() ? Utils.encodeUrl(Utils.buildStreamUrl(uri.getPath())) : uri.toString();
        }
        SpaceLog.d(TAG, "load " + url);
        webView.loadUrl(url);
    }
}
