/*
 * Opens a bundled HTML page in a WebView, under a toolbar titled with the privacy policy label,
 * and closes itself when the up arrow is tapped.
 */
package com.pelmebex.features.common;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;

/**
 * Shows the privacy policy, a page shipped in the app's assets.
 */
public class BrowserActivity extends BaseActivity {

    private static final String PRIVACY_URL = "file:///android_asset/privacy.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.label_privacy_policy);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = findViewById(R.id.privacy_webView);
        webView.loadUrl(PRIVACY_URL);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
