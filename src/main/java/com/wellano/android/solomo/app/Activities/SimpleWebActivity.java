/*
 * Displays the page at the intent's URL in a WebView under a toolbar titled from the title extra.
 * The base activity's onCreate runs first and adds no fragment, because createFragment returns
 * null; this onCreate then installs its own layout. A progress bar tracks each page load. The
 * WebView's history is saved with the instance state and restored when the activity is recreated,
 * so a rotation does not reload the page.
 */
package com.wellano.android.solomo.app.Activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.wellano.android.solomo.app.R;

/**
 * Shows one web page in the app (WebWrapper opens it with the "url" and "title" extras). Links
 * stay in this view; Back goes back through the page history before closing.
 */
public class SimpleWebActivity extends SingleFragmentActivity {

    public final static String EXTRA_URL = "SimpleWebActivity.url";
    public final static String EXTRA_TITLE = "SimpleWebActivity.title";

    private WebView mWebView;
    private ProgressBar mProgressBar;

    @Override
    protected Fragment createFragment() {
        // The page is this activity's own layout, no fragment.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the activity_fragment layout that super.onCreate set; that layout stayed empty
        // because createFragment returned null.
        setContentView(R.layout.simple_web_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            String title = getIntent().getStringExtra(EXTRA_TITLE);
            getSupportActionBar().setTitle(title != null ? title : "");
        }

        mProgressBar = (ProgressBar) findViewById(R.id.webProgressBar);
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The callbacks only show the progress bar when a page starts loading and hide it when it
        // finishes.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        // Without a URL there is nothing to show, so the activity closes at once.
        if (url == null) {
            finish();
        } else if (savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null) {
            // Runs on a first start, or after recreation when restoreState found no saved history
            // in the bundle (it returns null then); otherwise the restored back/forward list is
            // shown without a reload.
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            // Saves the WebView's back/forward list so that onCreate can restore it after a
            // rotation or process recreation.
            mWebView.saveState(outState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow closes the screen outright, whereas Back first walks the page history.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
