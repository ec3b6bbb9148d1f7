/*
 * About screen with three buttons: back closes the activity, and the other two open the
 * open-source notice screen and the user-agreement screen.
 */
package com.app.ew002.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bitaxon.app.ew002.wizard.freebuds.R;

/**
 * 关于页面：打开开源软件声明和用户协议
 * About page: opens the open-source software notice and the user agreement
 */
public class AboutActivity extends BaseScanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }

    @Override
    protected void initLayout() {
    }

    /**
     * findViewById finds these buttons only after setContentView in onCreate has inflated
     * activity_about. The listeners are therefore wired here and must not be attached before that
     * inflation.
     */
    @Override
    protected void initData() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.about_open_source).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, OpenSourceSoftwareNotticeActivity.class));
            }
        });
        findViewById(R.id.about_user_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, UserAgreementActivity.class));
            }
        });
    }
}
