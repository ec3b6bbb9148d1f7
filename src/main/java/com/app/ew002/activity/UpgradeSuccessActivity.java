/*
 * Shows how long a finished upgrade took, read in seconds from the "ota_time" extra and shown as
 * minutes and seconds, with a back button that closes the screen.
 */
package com.app.ew002.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.util.Logger;
import app.util.StrUtils;

import com.bitaxon.app.ew002.wizard.freebuds.R;

public class UpgradeSuccessActivity extends BaseScanActivity {

    /**
     * Pads values below 10 with a leading zero, so 7 gives "07" and 42 gives "42".
     */
    private String formatTwoDigits(int i) {
        return (i >= 10 ? "" : "0") + i;
    }

    @Override
    protected void initLayout() {
        // A missing extra gives 0, shown as 00:00. For example, 125 seconds gives minute 2 and
        // second 5, shown as "02:05". Minutes are not capped, so 6000 gives "100:00".
        int time = getIntent().getIntExtra("ota_time", 0);
        int minute = time / 60;
        int second = time % 60;
        String timeText = this.getString(R.string.update_took) + formatTwoDigits(minute) + ":" + formatTwoDigits(second);
        if (!StrUtils.isEmpty(timeText)){
            TextView textView = findViewById(R.id.time_text);
            textView.setText(timeText);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("UpgradeSuccessActivity=============onCreate");
        setContentView(R.layout.activity_upgrade_success);

    }

    @Override
    protected void onDestroy() {
        Logger.info("UpgradeSuccessActivity=============onDestroy");
        super.onDestroy();
    }

    @Override
    protected void initData() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }
}
