/*
 * Shows the open-source software notice page bundled in the app's assets inside a WebView under a
 * title bar, with JavaScript and geolocation turned off. initLayout finds and configures the
 * WebView. onCreate loads the notice page. initData wires the back button and the WebView clients.
 * onCreate and initData both use the webView field that initLayout assigns, so initLayout must
 * have run before either of them.
 */
package com.app.ew002.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.util.Logger;

import com.bitaxon.app.ew002.wizard.freebuds.R;

public class OpenSourceSoftwareNotticeActivity extends BaseScanActivity {

    /**
     * Always set to the fixed asset URL in onCreate; the link handler compares against it to know
     * when the user is back on the notice page.
     */
    private String pageUrl;
    private WebView webView;

    @Override
    protected void initLayout() {
        ((TextView) findViewById(R.id.title_text)).setText(getResources().getString(R.string.open_source_software_notice));

        webView = findViewById(R.id.web_view);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setBackgroundColor(getResources().getColor(R.color.tranparent));
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("UserAgreementActivity=============" + "onCreate");
        setContentView(R.layout.activity_user_agreement);
        // The URL is a fixed asset path, so the same local page is loaded every time the screen
        // opens.
        pageUrl = "file:///android_asset/html/open_source_software_notice.htm";
        if (pageUrl != null) {
            // Clearing history before the first load leaves no earlier entry to go back to.
            webView.clearHistory();
            Logger.logWithTag("dev", "loadUrl = " + pageUrl);
            webView.loadUrl(pageUrl);
        }
    }


    @Override
    protected void initData() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the load is stopped and the view is blanked, so no error page
                // stays on screen.
                view.stopLoading();
                view.clearView();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every non-null link is loaded in this same WebView and true is returned, so the
                // WebView does no default handling of its own; a null URL is consumed without
                // loading anything.
                if (url != null) {
                    Logger.logWithTag("dev", "loadUrl = " + url);
                    view.loadUrl(url);
                }

                // A link leading back to the notice page also clears history.
                if (url != null && url.equals(pageUrl)) {
                    webView.clearHistory();
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });
    }
}
