/*
 * Shows one web page in a WebView that has JavaScript turned on. The URL comes from the intent, a
 * page-finished callback hides the progress view, and the home button acts as Back.
 */
package com.evnotra.qaplatform;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * In-app browser for web links tapped in rendered pages; the address arrives in the "url" extra.
 */
public class SimpleWebViewActivity extends QAPlatformBaseActivity {
    public static final String EXTRA_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_web_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links followed inside the page stay in this browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, but only the first one changes anything: the
                // progress view is never shown again for later links.
                findViewById(R.id.progress).setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts as Back and leaves the screen instead of going back through the
            // page history.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
