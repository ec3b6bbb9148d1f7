/*
 * Shows the user agreement from a bundled HTML asset in a WebView. The Chinese page is chosen when
 * the language string starts with "zh" and ends with "zh_CN", and the English page otherwise. The
 * WebView runs with JavaScript and geolocation off, loads every followed link itself, and on a
 * load error stops and blanks the page.
 */
package com.app.ew002.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.Logger;

import com.bitaxon.app.ew002.wizard.freebuds.R;

public class UserAgreementActivity extends BaseScanActivity {
    private WebView webView;
    private String agreementUrl;

    @Override
    protected void initLayout() {
        webView = findViewById(R.id.web_view);
        // Script and geolocation are off, and the view draws in software on a transparent
        // background so the layout behind it shows through.
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setBackgroundColor(getResources().getColor(R.color.tranparent));
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String languageString = this.getString(R.string.language_string);
        Logger.info("UserAgreementActivity=============onCreate");
        setContentView(R.layout.activity_user_agreement);
        // For example, "zh_CN" picks the Chinese page, while "zh_TW" or "en" pick the English one.
        if (languageString.startsWith("zh") && languageString.endsWith("zh_CN")){
            agreementUrl = "file:///android_asset/html/user_agreement.htm";
        } else {
            agreementUrl = "file:///android_asset/html/user_agreement_en.htm";
        }
        if (agreementUrl != null) {
            // webView must already be assigned by initLayout at this point, or these calls would
            // throw a NullPointerException.
            webView.clearHistory();
            Logger.logWithTag("xjp","loadUrl = " + agreementUrl);
            webView.loadUrl(agreementUrl);
        }
    }

    @Override
    protected void initData() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // Stops the failed load and blanks the view instead of leaving the error page on
                // screen.
                webView.stopLoading();
                webView.clearView();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url != null) {
                    Logger.logWithTag("xjp","loadUrl = " + url);
                    webView.loadUrl(url);
                }
                if (agreementUrl != null && url != null && url.equals(agreementUrl)) {
                    UserAgreementActivity.this.webView.clearHistory();
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // Only defers to the default behaviour; no progress is shown.
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
            }
        });
    }
}
