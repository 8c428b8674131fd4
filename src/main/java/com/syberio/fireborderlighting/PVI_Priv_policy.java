/*
 * Loads the privacy policy address from the privacy_link string into a WebView. The plain
 * WebViewClient keeps followed links inside that WebView.
 */
package com.syberio.fireborderlighting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PVI_Priv_policy extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pvi_activity_priv_policy);

        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(R.string.privacy_link));
    }
}
