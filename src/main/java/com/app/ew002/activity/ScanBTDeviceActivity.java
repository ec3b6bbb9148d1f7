/*
 * Scans for a pair of BLE earbuds and matches a left unit with a right unit. It then checks
 * signal, battery and firmware version, and either reports the firmware as current or leads the
 * user through dialogs to the OTA upgrade screen. Work runs as handler messages: 32 restarts the
 * scan, 15 tries to pair the results collected so far, 37 checks the found pair, and 40 hides the
 * version text. onBatchResults fills scanResultMap, pairHeadset drains it into leftInfo and
 * rightInfo, and checkVersion with checkSignalAndBattery acts on that pair. The shared flags
 * pairFound, scanRunning and latestVersionShown decide whether a round keeps polling, ends in the
 * rescan state or stops.
 */
package com.app.ew002.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ble.scanner.BleDevice;
import app.dorronia.ScanRecordParser;
import app.util.HexUtil;
import app.util.Logger;
import app.util.RssiComparator;
import app.util.StrUtils;

import com.app.ew002.views.ConfirmDialog;
import com.app.ew002.views.OtaModeDialog;
import com.app.ew002.views.ResetDialog;
import com.app.ew002.views.VersionDialog;
import com.bitaxon.app.ew002.wizard.freebuds.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/*** Scanning Guide Page*/
public class ScanBTDeviceActivity extends BaseScanActivity {
    /**
     * Keyed by lower-cased device address, so repeat sightings of one device overwrite each other.
     * pairHeadset empties it on every check, so each check sees only results from since the
     * previous one.
     */
    private final Map<String, BleDevice> scanResultMap = new HashMap<>();
    /**
     * True between onBleScanStarted and onBleScanStopped; message 15 keeps polling only while it
     * is true.
     */
    private boolean scanRunning = false;
    /**
     * Set by pairHeadset once a matching pair is chosen. While it is true, pairHeadset returns
     * early and a stopped scan no longer triggers a pair check.
     */
    private boolean pairFound = false;
    /**
     * Once checkVersion sets this to true nothing here sets it back, so for the rest of the
     * activity's life batches are ignored and pair and version checks return true at once.
     */
    private boolean latestVersionShown = false;
    private boolean isOtaRetry = false;

    private final RssiComparator rssiComparator = new RssiComparator();
    /**
     * leftInfo holds a parser for which isDiscoverable is true, rightInfo one for which it is
     * false; pairHeadset nulls both before every match.
     */
    private ScanRecordParser leftInfo;
    private ScanRecordParser rightInfo;
    /**
     * Counts scan rounds that ended with no pair; the message 15 handling uses it to decide when
     * to add the reset dialog.
     */
    private int retryCount = 0;
    private RotateAnimation rotateAnimation;
    private GifDrawable lightGif;
    private GifDrawable rescanGif;
    private GifImageView lightImage;
    private ImageView scanLoading;

    private View scanningLayout;
    private View rescanLayout;
    private Button startScanBtn;
    private TextView latestVersion;
    private View connectingDeviceText;

    //Version Update Dialog
    private VersionDialog versionDialog;

    private OtaModeDialog readyDialog;

    /**
     * Shows the OTA mode dialog; confirming opens the upgrade screen
     */
    private void showOtaModeDialog() {
        // A new dialog is built on each call, and readyDialog keeps only the latest one.
        readyDialog = new OtaModeDialog(this);
        readyDialog.setListener(new OtaModeDialog.OtaListener() {
            @Override
            public void onConfirm() {
                //Jump directly to the upgrade interface
                Intent intent = new Intent(ScanBTDeviceActivity.this, OtaUpgradeActivity.class);
                // Each side is added as an extra only when it is non-null.
                if (null != rightInfo) {
                    intent.putExtra("device_right_info", rightInfo);
                }
                if (null != leftInfo) {
                    intent.putExtra("device_left_info", leftInfo);
                }
                startActivity(intent);
                finish();
            }

            @Override
            public void cancel() {
                finish();
            }
        });
        readyDialog.show();
    }

    /**
     * No results scan
     */
    private void showRescanState() {

        // Each view is changed only when its visibility differs from the target, and null views
        // are skipped.
        if (scanningLayout != null && scanningLayout.getVisibility() != View.GONE)
            scanningLayout.setVisibility(View.GONE);

        if (rescanLayout != null && rescanLayout.getVisibility() != View.VISIBLE)
            rescanLayout.setVisibility(View.VISIBLE);


        if (startScanBtn != null && startScanBtn.getVisibility() != View.VISIBLE)
            startScanBtn.setVisibility(View.VISIBLE);

        if (startScanBtn != null)
            startScanBtn.setText(getResources().getString(R.string.rescan_device));

        if (connectingDeviceText != null && connectingDeviceText.getVisibility() != View.GONE)
            connectingDeviceText.setVisibility(View.GONE);


        // The scanning animations are stopped before the rescan GIF starts, so only the rescan
        // animation runs in this state.
        stopRotateAnim();
        stopLightAnim();

        startRescanAnim();

    }

    /**
     * Scanning
     */
    private void showConnectingState() {
        if (scanningLayout != null && scanningLayout.getVisibility() != View.VISIBLE)
            scanningLayout.setVisibility(View.VISIBLE);

        if (rescanLayout != null && rescanLayout.getVisibility() != View.GONE)
            rescanLayout.setVisibility(View.GONE);

        if (startScanBtn != null && startScanBtn.getVisibility() != View.GONE)
            startScanBtn.setVisibility(View.GONE);

        if (connectingDeviceText != null && connectingDeviceText.getVisibility() != View.VISIBLE)
            connectingDeviceText.setVisibility(View.VISIBLE);
        if (startScanBtn != null)
            startScanBtn.setText(getResources().getString(R.string.connecting_device));

        // Mirror of showRescanState: the scanning animations start and the rescan GIF stops.
        startRotateAnim();
        startLightAnim();
        stopRescanAnim();
    }


    private void startLightAnim() {

        if (null != lightGif)
            if (!lightGif.isRunning())
                lightGif.start();
    }

    private void startRotateAnim() {
        // Built once on first use and reused afterwards. Pivots of 0.5 relative to the view itself
        // turn it around its centre.
        if (rotateAnimation == null) {
            LinearInterpolator interpolator = new LinearInterpolator();  //Set the animation execution method
            rotateAnimation =
                    new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);// Set the animation mode
            rotateAnimation.setDuration(1000);  //Set animation cycle
            // Loops forever, at one full turn per 1000 ms.
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(interpolator);
        }
        // scanLoading is not null-checked, so initLayout must have found it.
        scanLoading.startAnimation(rotateAnimation);
    }

    private void startRescanAnim() {
        if (null != rescanGif)
            if (!rescanGif.isRunning())
                rescanGif.start();
    }

    private void stopLightAnim() {
        if (null != lightGif && lightGif.isRunning())
            lightGif.stop();
    }

    private void stopRotateAnim() {
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
        }
    }

    private void stopRescanAnim() {
        if (null != rescanGif && rescanGif.isRunning())
            rescanGif.stop();
    }

    /**
     * The headset already has the latest version: shows it and hides it again after 5 seconds
     */
    private void showVersion(int result) {
        if (startScanBtn != null && startScanBtn.getVisibility() != View.GONE)
            startScanBtn.setVisibility(View.GONE);

        if (connectingDeviceText != null && connectingDeviceText.getVisibility() != View.GONE)
            connectingDeviceText.setVisibility(View.GONE);

        if (lightGif != null)
            lightGif.stop();

        // The animated light is replaced by a still image while the version is shown.
        if (lightImage != null)
            lightImage.setImageDrawable(getDrawable(R.drawable.light_img));

        String version = "1.0." + (result / 1000) + "." + (result % 1000);
        // The text is set only when it is not already visible, so a shown version is not
        // overwritten.
        if (latestVersion != null && latestVersion.getVisibility() != View.VISIBLE) {
            String str = String.format(getString(R.string.update_status_no), version);
            latestVersion.setText(str);
            latestVersion.setVisibility(View.VISIBLE);
        }

        // Dropping any pending 40 first means a repeat call restarts the 5000 ms countdown instead
        // of hiding the text early.
        handler.removeMessages(40);
        handler.sendEmptyMessageDelayed(40, 5000);
    }

    /**
     * Keeps the results whose scan record carries the expected marker, keyed by device address
     */
    private void collectMarkedResults(List<BleDevice> results) {
        if (null == results)
            return;

        for (int i = 0; i < results.size(); i++) {

            if (null == results.get(i))
                continue;

            if (null == results.get(i).getScanRecord())
                continue;


            String str = HexUtil.toHex(results.get(i).getScanRecord().getBytes());
            boolean valid = false;

            // The record is accepted only when the marker sits exactly at hex characters 12 to 19.
            // A marker found anywhere else leaves valid false.
            if (str.contains("67685354")) {
                valid = str.substring(12, 20).equals("67685354");
            }

            if (valid) {
                scanResultMap.put(results.get(i).getDevice().getAddress().toLowerCase(), results.get(i));
            }

        }

    }

    /**
     * Version Updates
     */
    private void showVersionDialog(int result) {
        versionDialog = new VersionDialog(this);
        // Receives the lower of the two side versions chosen in checkVersion.
        versionDialog.setVersion(result);
        versionDialog.setListener(new VersionDialog.VersionDialogListener() {
            @Override
            public void onConfirm() {
                // Confirm leads to the OTA mode dialog; cancel closes the screen.
                showOtaModeDialog();
            }

            @Override
            public void cancel() {
                finish();
            }
        });
        versionDialog.show();
    }


    /**
     * Checks battery level and signal strength of the found pair; shows a prompt when they are too low
     */
    private boolean checkSignalAndBattery() {
        // Returns false without any dialog once the activity is destroyed.
        if (destroyed) return false;
        boolean passed = true;
        boolean hideConfirmBtn = false;
        String errorMsg = null;
        // With either side null, passed stays true and no dialog appears; checkVersion only calls
        // this with both sides set.
        if (null != leftInfo && null != rightInfo) {
            // When both device types are 30 or more, only signal is checked. For example, an RSSI
            // of -65 on either side fails, while -60 passes.
            if (leftInfo.getDeviceType() >= 30 && rightInfo.getDeviceType() >= 30) {

                if (leftInfo.getRssi() < -60 || rightInfo.getRssi() < -60) {
                    passed = false;
                    errorMsg = getString(R.string.headset_rssi_low);
                }

            } else if (leftInfo.getDeviceType() > 0 && rightInfo.getDeviceType() > 0) {
                passed = false;
                errorMsg = getString(R.string.headset_battery_low);
                hideConfirmBtn = true;
            } else {
                // Either type is 0 or less: the pair is dropped and a rescan is queued after 1000
                // ms, with no dialog.
                scanResultMap.clear();
                leftInfo = null;
                rightInfo = null;
                pairFound = false;
                handler.removeMessages(32);
                handler.sendEmptyMessageDelayed(32, 1000);
                return false;
            }
        }

        if (!passed && !StrUtils.isEmpty(errorMsg)) {
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setContent(errorMsg, getString(R.string.rescan), getString(R.string.cancel_upgrade));
            if (hideConfirmBtn) {
                confirmDialog.hideConfirm();
            }
            confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Resets the pair state as the type check does, but restarts the scan
                    // immediately.
                    scanResultMap.clear();
                    leftInfo = null;
                    rightInfo = null;
                    pairFound = false;
                    handler.removeMessages(32);
                    handler.sendEmptyMessage(32);

                }

                @Override
                public void cancel() {
                    finish();
                }
            });
            confirmDialog.show();
        }
        return passed;
    }

    private void restartScan() {
        // Removing before sending keeps at most one restart pending.
        handler.removeMessages(32);
        handler.sendEmptyMessage(32);
    }

    /**
     * Compares the lower firmware version of the found pair and shows either the latest version or the update dialog
     */
    private boolean checkVersion() {
        // Returns true without re-checking once the version has been shown.
        if (latestVersionShown) return true;
        if (null == leftInfo || null == rightInfo) return false;
        boolean passed = checkSignalAndBattery();
        if (!passed) {
            return false;
        }
        // The lower of the two versions decides the outcome. For example, sides at 2140 and 2100
        // count as 2100, which leads to the update dialog.
        int number = leftInfo.getVersion();
        if (number > rightInfo.getVersion()) {
            number = rightInfo.getVersion();
        }

        // At 2135 or above, latestVersionShown is set so later batches and pair checks return
        // early while the version is shown.
        if (number >= 2135) {
            latestVersionShown = true;
            showVersion(number);
            return true;
        } else {
            latestVersionShown = false;
            // Both scans are stopped before the update dialog is shown.
            stopBleScan();
            stopClassicScan();
            showVersionDialog(number);
        }

        // Both version branches return true; false comes only from a missing side or a failed
        // signal and battery check.
        return true;
    }

    private boolean pairHeadset() {
        if (destroyed) return false;
        if (latestVersionShown) return true;
        if (pairFound) return pairFound;
        List<ScanRecordParser> leftList = new ArrayList<>();
        List<ScanRecordParser> rightList = new ArrayList<>();

        Logger.info("pairHeadset -------------------------" + "scanResultMap.size = " + scanResultMap.size());
        // Results are copied and the map emptied, so the next check starts from fresh results.
        List<BleDevice> list = new ArrayList<>(scanResultMap.values());
        scanResultMap.clear();
        // Sorting before the split keeps rssiComparator order in both lists, so earlier entries
        // are tried first.
        Collections.sort(list, rssiComparator);
        for (int i = 0; i < list.size(); i++) {
            // Only results accepted by isFilteredResult are parsed.
            if (isFilteredResult(list.get(i))) {
                ScanRecordParser parser = new ScanRecordParser();
                parser.parse(list.get(i));
                if (parser.isDiscoverable()) {
                    leftList.add(parser);
                } else {
                    rightList.add(parser);
                }
            }
        }

        // Clearing before matching leaves both sides null when no match is found.
        leftInfo = null;
        rightInfo = null;

        if (leftList.size() > 0 && rightList.size() > 0) {
            for (int i = 0; i < leftList.size(); i++) {
                for (int j = 0; j < rightList.size(); j++) {
                    // Takes the first left entry whose battery level equals that of some right
                    // entry and is 0 or more. For example, a left at 80 facing rights at 70 and 80
                    // pairs with the second right. Negative levels never match.
                    if (leftList.get(i).getBatteryLevel() == rightList.get(j).getBatteryLevel() && leftList.get(i).getBatteryLevel() >= 0) {
                        leftInfo = leftList.get(i);
                        rightInfo = rightList.get(j);
                        pairFound = true;
                        break;
                    }
                }
                if (pairFound) break;
            }
        }

        if (pairFound) {
            // On a match the pending pair check is cancelled, the BLE scan stopped, and
            // checkVersion queued through 37 after 1000 ms.
            handler.removeMessages(15);
            stopBleScan();
            handler.removeMessages(37);
            handler.sendEmptyMessageDelayed(37, 1000);
        }

        return pairFound;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("ScanBTDeviceActivity=============" + "onCreate");
        // Defaults to false when the extra is absent.
        isOtaRetry = getIntent().getBooleanExtra("is_ota_retry", isOtaRetry);
        setContentView(R.layout.activity_scan_bt_device);

        // A normal open starts scanning at once through message 32. An open after a failed upgrade
        // shows the reset dialog and the rescan state, and waits for the scan button.
        if (!isOtaRetry) {
            restartScan(); //First open scan
        } else {
            //Upgrade failed to open scan
            showResetDialog();
            showRescanState();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.info("ScanBTDeviceActivity=============" + "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void initData() {

        startScanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartScan();
            }
        });


        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The BLE scan is stopped before the screen closes.
                stopBleScan();
                finish();
            }
        });
    }

    /**
     * Shows the reset dialog
     */
    private void showResetDialog() {

        ResetDialog resetDialog = new ResetDialog(this);
        resetDialog.show();
    }

    @Override
    protected void initLayout() {
        scanningLayout = findViewById(R.id.scanning_layout);
        rescanLayout = findViewById(R.id.rescan_layout);
        startScanBtn = findViewById(R.id.start_scan_btn);
        scanLoading = findViewById(R.id.scan_loading);
        latestVersion = findViewById(R.id.latest_version);
        connectingDeviceText = findViewById(R.id.connecting_device_text);
        lightImage = findViewById(R.id.light_image);
        // If the GIF cannot be loaded the field stays null, and the null checks here and in the
        // start and stop helpers skip it.
        try {
            lightGif = new GifDrawable(getResources(), R.drawable.light);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (null != lightGif) {
            lightImage.setImageDrawable(lightGif);
            lightGif.a(1000);
        }


        //rescan image animation
        GifImageView rescanGifImageView = findViewById(R.id.rescan_GifImageView);
        try {
            rescanGif = new GifDrawable(getResources(), R.drawable.img9);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (null != rescanGif) {
            rescanGifImageView.setImageDrawable(rescanGif);
            rescanGif.a(1000);
        }
    }

    @Override
    public void onHandlerMessage(Message msg) {
        super.onHandlerMessage(msg);
        // The destroyed check comes after super, so the base class still sees every message.
        if (destroyed) return;
        if (msg.what == 32) {
            // restart the scan
            scanResultMap.clear();
            requestScanPermission(true);
        } else if (msg.what == 15) {
            // look for a left/right pair among the collected results
            pairHeadset();
            // When a pair was found, message 37 is already scheduled by pairHeadset, so nothing
            // more is done here.
            if (pairFound || !scanRunning) {
                // A round ends here only when the scan has stopped without a pair. Counting from
                // 0, the first two failures just show the rescan state; the third also shows the
                // reset dialog and resets the count to 0.
                if (!scanRunning && !pairFound) {
                    if (retryCount < 2) {
                        retryCount++;
                        showRescanState();
                    } else {
                        retryCount = 0;
                        showRescanState();
                        showResetDialog();
                    }
                }
            } else {
                // While scanning continues without a pair, the pair check repeats every 5000 ms.
                handler.removeMessages(15);
                handler.sendEmptyMessageDelayed(15, 5000);
            }
        } else if (msg.what == 37) {
            // pair found: check its state and version
            checkVersion();
        } else if (msg.what == 39) {

        } else if (msg.what == 40) {
            // hide the latest version text
            if (latestVersion != null && latestVersion.getVisibility() != View.GONE)
                latestVersion.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBleScanStarted() {
        super.onBleScanStarted();
        Logger.info("onBleScanStart====================================");
        scanRunning = true;
        // Switches to the scanning UI and queues the first pair check 5000 ms after the scan
        // starts.
        showConnectingState();
        handler.removeMessages(15);
        handler.sendEmptyMessageDelayed(15, 5000);
    }

    @Override
    public void onBleScanStopped() {
        super.onBleScanStopped();
        Logger.info("onBleScanStop====================================");
        scanRunning = false;
        // Without a pair, an immediate message 15 makes one last pairing attempt on the collected
        // results. If that fails, it finds scanRunning false and ends the round.
        if (!pairFound) {
            handler.removeMessages(15);
            handler.sendEmptyMessage(15);
        }
    }

    /*Scan Results*/
    @Override
    public void onBatchResults(List<BleDevice> results) {
        super.onBatchResults(results);
        if (destroyed) return;
        if (null == results) return;
        // Once the latest version has been shown, all further batches are ignored.
        if (latestVersionShown) return;
        // Clearing pairFound whenever the stored pair is incomplete or has a type of 0 or less
        // lets pairHeadset search again.
        if (null == leftInfo || null == rightInfo || leftInfo.getDeviceType() <= 0 || rightInfo.getDeviceType() <= 0) {
            pairFound = false;
        }
        collectMarkedResults(results);
    }
}
