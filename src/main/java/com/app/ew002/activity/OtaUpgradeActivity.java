/*
 * Runs the firmware upgrade screen for a pair of earbuds. It first checks the bundled left and
 * right firmware assets, then scans for classic Bluetooth devices whose addresses match the scan
 * records passed in the intent. Once both are found, it starts one upgrade service per earbud and
 * follows each one through broadcasts carrying progress, failure and completion. The steps are
 * sequenced with numbered handler messages, and each earbud's state int is raised by
 * updateLeftState/updateRightState (0 idle, 1 started, 2 soft failure, 3 retry, 4 failed, 5
 * finished). When both earbuds reach 5, a 30-second timed ramp fills the progress bar before the
 * success screen opens. Any error dialog sets dialogShowing, which makes onHandlerMessage drop
 * every later message.
 */
package com.app.ew002.activity;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.dorronia.ScanRecordParser;
import app.util.BleUuids;
import app.util.HmacUtil;
import app.util.Logger;
import app.util.StrUtils;

import com.app.ew002.services.LOtaService;
import com.app.ew002.services.ROtaService;
import com.app.ew002.views.ConfirmDialog;
import com.app.ew002.views.UpgradeErrorDialog;
import com.bitaxon.app.ew002.wizard.freebuds.R;

import ble.scanner.BleDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtaUpgradeActivity extends BaseScanActivity {

    private TextView durationText;
    private ProgressBar progressBar;
    private TextView totalProgressText;
    private View progressInfoLayout;

    private View scanningLayout;
    private ImageView scanLoadingImage;
    private RotateAnimation scanRotateAnimation;

    private View upgradeHintView;

    // OTA state per earbud; 4 means failed, 5 means finished
    private int leftState = 0;
    private int rightState = 0;

    /**
     * Last progress value broadcast by the left service; it stays -1 until the first positive
     * progress arrives. Failure handling uses this to tell "never transferred" from "failed
     * mid-transfer".
     */
    private int leftProgress = -1;
    private int rightProgress = -1;

    /**
     * Bluetooth devices chosen during the classic scan, as opposed to the expected scan records in
     * leftDeviceInfo/rightDeviceInfo; checkOtaDevice nulls either one whose address does not
     * match.
     */
    private BluetoothDevice leftDevice;
    private BluetoothDevice rightDevice;
    private ScanRecordParser leftDeviceInfo;
    private ScanRecordParser rightDeviceInfo;

    private UpgradeErrorDialog exitDialog;

    // 升级开始时间
    private long upgradeStartTime = 0;

    /**
     * Set by a failure broadcast and cleared by the next progress broadcast, which then cancels
     * the pending failure messages for that side.
     */
    private boolean leftFailureReported = false;
    private boolean rightFailureReported = false;
    /**
     * True while a service is considered running: set when the service starts or on the first
     * progress below 100, cleared on failure, on completion or at 100.
     */
    private boolean leftProgressStarted = false;
    private boolean rightProgressStarted = false;

    /**
     * Decremented by message 3 every 3 seconds while it stays at or above zero.
     */
    private int countdownSeconds = 20;

    private ConfirmDialog overDialog;

    // once a dialog is shown, handler messages are ignored
    private boolean dialogShowing = false;

    // 升级停止定时任务
    private boolean upgradeTimedOut = false;

    /**
     * Guards checkUpgradeFinished so the finish timestamp and ramp are scheduled only once, even
     * if both completion broadcasts race.
     */
    private boolean upgradeFinished = false;

    /**
     * Set when the failure dialog or an error dialog is shown; it stops message 2 from re-posting
     * the elapsed-time tick.
     */
    private boolean overDialogShown = false;

    /**
     * 标识是否存在发现的OTA升级设备
     */
    private boolean deviceFound = false;
    /**
     * Both sides share one final array, sent to each service as the MagicCode extra; the null
     * checks before putExtra can never fail for these fields.
     */
    private final byte[] leftMagicCode = BleUuids.emptyBytes;
    private final byte[] rightMagicCode = leftMagicCode;

    private PowerManager.WakeLock wakeLock;

    /**
     * Counts rescans after a scan ends without both earbuds; see onScanStopped.
     */
    private int retryCount = 0;

    /**
     * Set from the verificationFailed extra of a failure broadcast. While true, later failure
     * broadcasts for that side are ignored, and the resulting error dialog shows the damaged-file
     * text.
     */
    private boolean leftVerificationFailed = false;
    private boolean rightVerificationFailed = false;

    // timestamp in ms when both earbuds reported completion
    private long finishedTime = -1;

    /**
     * RSSI of every classic device seen during the scan, keyed by lower-case address, used to keep
     * the stronger candidate for each side.
     */
    private final Map<String, Integer> deviceRssiMap = new HashMap<>();

    /**
     * Acquires a partial wake lock without a timeout when acquire is true, tagged with the package
     * name, so the CPU keeps running during the transfer; with false it releases the held lock and
     * clears the field. Returns quietly if the power service is unavailable.
     */
    private void setWakeLock(Context context, boolean acquire) {
        if (acquire) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                return;
            }
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    getPackageName());
            wakeLock.acquire();

        } else if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public void onOtaResults(List<BleDevice> devices) {
        super.onOtaResults(devices);
        if (destroyed) {
            return;
        }
    }

    @Override
    public void onBleScanStopped() {
        super.onBleScanStopped();
    }

    /**
     * If either earbud is still missing when the scan stops, it rescans up to three times through
     * message 5 (retryCount 0, 1, 2 become 1, 2, 3). The fourth empty stop schedules error message
     * 9 after 5 seconds. Message 38 removes message 9, so a device found in that window cancels
     * the error.
     */
    @Override
    public void onScanStopped() {
        super.onScanStopped();
        if ((leftDevice == null || rightDevice == null)) {
            if (retryCount < 3) {
                retryCount++;
                handler.removeMessages(5);
                handler.sendEmptyMessage(5);
            } else {
                handler.removeMessages(9);
                handler.sendEmptyMessageDelayed(9, 5000);
            }
        }
    }

    @Override
    protected void initLayout() {
        durationText = findViewById(R.id.duration_text);
        progressBar = findViewById(R.id.totle_progress);
        totalProgressText = findViewById(R.id.totle_progress_text);
        progressInfoLayout = findViewById(R.id.progress_info_layout);
        scanningLayout = findViewById(R.id.scanning_layout);
        scanLoadingImage = findViewById(R.id.scan_loading);
        upgradeHintView = findViewById(R.id.upgrade_hint);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("OtaUpgradeActivity=============onCreate");

        // Keeps the screen on for the whole upgrade, in addition to the wake lock taken in
        // setContentView.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ota_upgrade);
        readDeviceInfoExtras();
        // Listens for the progress, failure and completion actions of both earbud services; the
        // receiver is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.left.pro");
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.right.pro");
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.left.failed");
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.right.failed");
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.left.over");
        intentFilter.addAction("com.onemore.app.smartheadset.android.ota.right.over");
        broadcastManager.registerReceiver(otaReceiver, intentFilter);
        startScanAnimation();
        // Scanning starts only when both firmware assets pass the digest check; otherwise
        // verifyBinFiles has already shown the damaged-file dialog.
        if (verifyBinFiles()) {
            handler.removeMessages(5);
            handler.sendEmptyMessage(5);
        }
    }

    private void stopOtaServices() {
        Intent intentLeft = new Intent(this, LOtaService.class);
        stopService(intentLeft);
        Intent intentRight = new Intent(this, ROtaService.class);
        stopService(intentRight);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once both earbuds have finished, each resume posts the ramp message 21 immediately, so
        // the bar and the 30-second check continue from the stored finish time.
        if (finishedTime > 0) {
            handler.removeMessages(21);
            handler.sendEmptyMessage(21);
        }
    }

    @Override
    protected void onDestroy() {

        // Stops both upgrade services and releases the wake lock, so neither outlives the screen.
        stopOtaServices();
        broadcastManager.unregisterReceiver(otaReceiver);
        setWakeLock(getApplicationContext(), false);
        Logger.info("OtaUpgradeActivity=============onDestroy");
        super.onDestroy();
    }

    /**
     * Leaving this screen always returns to MainActivity and finishes this activity instead of
     * going back through the stack.
     */
    @Override
    protected void exitActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * Matching runs only while both expected scan records are present and the pair has not been
     * found yet. A name containing "EWL" or "EWR" picks the side. A candidate replaces the current
     * one if none is held, or if the current one's stored RSSI is 0 or weaker, and only if its
     * lower-cased address matches the expected one after the first two characters. For example,
     * "12:34:56:78:9A:BC" and "13:34:56:78:9a:bc" are treated as equal.
     */
    @Override
    public void onClassicDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        super.onClassicDeviceFound(device, rssi, scanRecord);

        if (destroyed) {
            return;
        }

        if (leftDeviceInfo != null && rightDeviceInfo != null && !deviceFound) {

            Logger.info("onSppOTADeviceFound name = " + device.getName() + "  address = " + device.getAddress());
            deviceRssiMap.put(device.getAddress()
                    .toLowerCase(), rssi);
            if (device.getName()
                    .contains("EWL")) {
                if ((leftDevice == null || leftDevice.getAddress() == null
                        || deviceRssiMap.get(leftDevice.getAddress()
                        .toLowerCase()) == 0
                        || deviceRssiMap.get(leftDevice.getAddress()
                        .toLowerCase()) < rssi)
                        && leftDeviceInfo.getAddress()
                        .toLowerCase()
                        .substring(2)
                        .equals(device.getAddress()
                                .toLowerCase()
                                .substring(2))) {
                    leftDevice = device;
                }
            }

            if (device.getName()
                    .contains("EWR")) {
                if ((rightDevice == null || rightDevice.getAddress() == null
                        || deviceRssiMap.get(rightDevice.getAddress()
                        .toLowerCase()) == 0
                        || deviceRssiMap.get(rightDevice.getAddress()
                        .toLowerCase()) < rssi)
                        && rightDeviceInfo.getAddress()
                        .toLowerCase()
                        .substring(2)
                        .equals(device.getAddress()
                                .toLowerCase()
                                .substring(2))) {
                    rightDevice = device;
                }
            }

            // When both sides match, it marks the pair found, stops the classic scan, and posts
            // message 38 after one second to switch to the progress view and start both services.
            if (checkOtaDevice()) {
                deviceFound = true;
                stopClassicScan();
                handler.removeMessages(38);
                handler.sendEmptyMessageDelayed(38, 1000);
            }
        }

    }

    /**
     * Every message first goes to the superclass. After that, nothing is handled once the activity
     * is destroyed or any dialog is shown, so queued retries and ticks are effectively cancelled
     * by a dialog. This switch has no case for message 31, which the exit paths post.
     */
    @Override
    protected void onHandlerMessage(Message msg) {
        super.onHandlerMessage(msg);

        if (destroyed || dialogShowing) {
            return;
        }
        switch (msg.what) {
            // update elapsed upgrade time
            case 2:
                if (upgradeStartTime > 0) {
                    // Elapsed time comes from wall-clock seconds since upgradeStartTime; for
                    // example, 125 s gives minutes 2 and seconds 5, shown as "02:05".
                    // elapsedSeconds is later passed to the success screen.
                    int duration = (int) ((System.currentTimeMillis() - upgradeStartTime) / 1000);
                    int minutes = duration / 60;
                    int seconds = duration % 60;
                    elapsedSeconds = duration;
                    String time = getString(R.string.time_upgrade) + formatTwoDigits(minutes) + ":"
                            + formatTwoDigits(seconds);
                    durationText.setText(time);
                }
                // The tick re-posts itself every 300 ms until the post-finish ramp times out or a
                // dialog has been shown.
                if (!upgradeTimedOut) {

                    if (!overDialogShown) {
                        handler.removeMessages(2);
                        handler.sendEmptyMessageDelayed(2, 300);
                    }
                }
                break;
            case 3:
                countdownSeconds--;
                refreshCountdown();
                if (countdownSeconds >= 0) {
                    handler.removeMessages(3);
                    handler.sendEmptyMessageDelayed(3, 3000);

                }
                break;
            // 扫描耳机
            case 5:
                requestScanPermission(false);
                break;
            // This is a soft failure of the left side before any progress: it is ignored if left
            // is already retrying, failed or finished. Otherwise it stops only the left service
            // and marks state 2. Only when the right side is also at 2 does it schedule message 33
            // after 3 seconds, which retries the left side.
            case 6:
                if (leftState > 2) {
                    return;
                }
                stopService(new Intent(this, LOtaService.class));
                updateLeftState(2);
                if (rightState == 2) {
                    handler.removeMessages(33);
                    handler.sendEmptyMessageDelayed(33, 3000);
                }
                break;
            case 7:
                if (rightState > 2) {
                    return;
                }
                stopService(new Intent(this, ROtaService.class));
                updateRightState(2);
                if (leftState == 2) {
                    handler.removeMessages(33);
                    handler.sendEmptyMessageDelayed(33, 3000);
                }
                break;
            // This is the scan-exhausted path from onScanStopped: it stops both services and
            // offers exit or upgrade again.
            case 9:
                stopOtaServices();
                showErrorDialog(getString(R.string.headset_upgrade_error_pls_retry_later),
                        getString(R.string.exit_upgrade),
                        getString(R.string.re_upgrade));
                break;
            case 10:
                requestScanPermission(true);
                break;
            case 18:
                startLeftOta();
                break;
            case 19:
                startRightOta();
                break;
            // 处理进度更新消息（提升体验用）
            case 21:
                if (finishedTime > 0) {

                    long timeDiff = System.currentTimeMillis() - finishedTime;

                    if (timeDiff < 30 * 1000) {
                        updateTotalProgress();

                        handler.removeMessages(21);
                        handler.sendEmptyMessageDelayed(21, 1500);
                    } else {
                        upgradeTimedOut = true;
                        showOverDialogIfFailed();
                    }
                }
                break;
            // retry the left earbud
            case 33:
                updateLeftState(3);
                handler.removeMessages(18);
                handler.sendEmptyMessageDelayed(18, 1000);
                break;
            // retry the right earbud
            case 34:
                updateRightState(3);
                handler.removeMessages(19);
                handler.sendEmptyMessageDelayed(19, 1000);
                break;
            // This is the hard failure of the left side, posted 10 seconds after a failure
            // broadcast unless progress arrives first. A repeat is ignored when left is already
            // failed, unless it carries the verification flag (arg1 100). Both services are
            // stopped and the error dialog blocks further handler work. The flag is reset
            // afterwards so a new failure broadcast is no longer ignored.
            case 35:
                if (leftState == 4 && msg.arg1 != 100) {
                    return;
                }
                stopOtaServices();
                updateLeftState(4);
                showErrorDialog(msg.arg1 == 100
                                ? getString(R.string.bin_file_damaged)
                                : getString(R.string.left_headset_upgrade_error_pls_retry_later),
                        getString(R.string.exit_upgrade),
                        getString(R.string.re_upgrade));
                leftVerificationFailed = false;
                break;
            case 36:
                if (rightState == 4 && msg.arg1 != 100) {
                    return;
                }
                stopOtaServices();
                updateRightState(4);
                showErrorDialog(msg.arg1 == 100
                                ? getString(R.string.bin_file_damaged)
                                : getString(R.string.right_headset_upgrade_error_pls_retry_later),
                        getString(R.string.exit_upgrade),
                        getString(R.string.re_upgrade));
                rightVerificationFailed = false;
                break;
            // both earbuds found, start the upgrade
            case 38:
                handler.removeMessages(9);
                showUpgradeProgressView();
                if (upgradeStartTime == 0) {
                    upgradeStartTime = System.currentTimeMillis();
                }
                handler.sendEmptyMessage(2);
                handler.removeMessages(18);
                handler.sendEmptyMessageDelayed(18, 1000);
                handler.removeMessages(19);
                handler.sendEmptyMessageDelayed(19, 1000);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the left service with the device address, the device itself and the MagicCode extra.
     * A side that was at state 2 or higher is marked 3 (retry), otherwise 1. On Android O and
     * later the service is started as a foreground service. A missing device is treated as
     * finished (state 5), and a side already at state 4 only shows the error dialog.
     */
    private void startLeftOta() {
        if (leftDevice != null) {
            if (leftState == 4) {
                stopOtaServices();
                showErrorDialog(getString(R.string.left_headset_upgrade_error_pls_retry_later),
                        getString(R.string.exit_upgrade),
                        getString(R.string.re_upgrade));
                return;
            }
            Intent intent = new Intent(this, LOtaService.class);
            intent.putExtra("ota_device_addr", leftDevice.getAddress());
            intent.putExtra("ota_device_name", leftDevice);

            intent.putExtra("is_ble_ota", false);
            if (leftMagicCode != null) {
                intent.putExtra("MagicCode", leftMagicCode);
            }
            leftProgressStarted = true;
            leftState = leftState >= 2 ? 3 : 1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

        } else {
            leftState = 5;
        }
    }

    private void startRightOta() {
        if (rightDevice != null) {
            if (rightState == 4) {
                stopOtaServices();
                showErrorDialog(getString(R.string.right_headset_upgrade_error_pls_retry_later),
                        getString(R.string.exit_upgrade),
                        getString(R.string.re_upgrade));
                return;
            }
            Intent intent = new Intent(this, ROtaService.class);
            intent.putExtra("ota_device_addr", rightDevice.getAddress());
            intent.putExtra("ota_device_name", rightDevice);

            intent.putExtra("is_ble_ota", false);
            if (rightMagicCode != null) {
                intent.putExtra("MagicCode", rightMagicCode);
            }

            rightProgressStarted = true;
            rightState = rightState >= 2 ? 3 : 1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

        } else {
            rightState = 5;
        }
    }

    /**
     * Runs once both sides are at least at state 4. If either side failed, it shows a single
     * failure dialog whose confirm posts message 31. If both finished, it forces the bar to 100%
     * and opens the success screen.
     */
    private void showOverDialogIfFailed() {
        if (leftState >= 4 && rightState >= 4) {
            if (overDialog != null && overDialog.isShowing()) {
                return;
            }
            overDialog = new ConfirmDialog(this);
            if (leftState == 4 || rightState == 4) {
                dialogShowing = true;
                overDialogShown = true;
                overDialog.setContent(getString(R.string.upgrade_failed_pls_retry_later),
                        getString(R.string.exit_upgrade),
                        getString(R.string.re_upgrade));
                Logger.info("otaOverDialog show ");
                overDialog.hideCancel();
                overDialog.setListener(new ConfirmDialog.ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        handler.removeMessages(31);
                        handler.sendEmptyMessage(31);
                    }

                    @Override
                    public void cancel() {
                    }
                });
                overDialog.show();
            } else {
                if (progressBar != null) {
                    progressBar.setProgress(100);
                    totalProgressText.setText("100%");
                }
                gotoUpgradeSuccess();
            }
        }
    }

    /**
     * Zero-pads values below 10, for example 7 gives "07" and 12 gives "12".
     */
    private String formatTwoDigits(int value) {
        return (value >= 10 ? "" : "0") + value;
    }

    private void refreshCountdown() {

    }

    /**
     * At most one error dialog exists at a time. Showing it sets dialogShowing, which stops all
     * handler processing. The onConfirm callback exits with RESULT_CANCELED. The cancel callback
     * reopens the device scan screen with is_ota_retry set and finishes this one.
     */
    private void showErrorDialog(String content, String leftBtnName, String rightBtnName) {

        if (exitDialog != null && exitDialog.isShowing()) {
            return;
        }
        dialogShowing = true;
        exitDialog = new UpgradeErrorDialog(this);
        exitDialog.setContent(content, leftBtnName, rightBtnName);
        exitDialog.setListener(new UpgradeErrorDialog.UpgradeListener() {
            @Override
            public void onConfirm() {
                setResult(RESULT_CANCELED);
                destroyed = true;
                stopOtaServices();
                handler.removeMessages(31);
                handler.sendEmptyMessage(31);
            }

            @Override
            public void cancel() {
                Intent intent = new Intent(OtaUpgradeActivity.this, ScanBTDeviceActivity.class);
                intent.putExtra("is_ota_retry", true);
                startActivity(intent);
                OtaUpgradeActivity.this.finish();
            }
        });
        overDialogShown = true;
        exitDialog.show();
    }

    private int elapsedSeconds = 0;

    /**
     * Hands the elapsed upgrade seconds to the success screen as ota_time and finishes this
     * activity.
     */
    private void gotoUpgradeSuccess() {
        Intent intent = new Intent(this, UpgradeSuccessActivity.class);
        intent.putExtra("ota_time", elapsedSeconds);
        startActivity(intent);
        finish();
    }

    /**
     * When both sides are at state 4 or 5, back exits at once with RESULT_OK. Otherwise a
     * confirmation dialog is shown, and confirming exits with RESULT_CANCELED and stops both
     * services.
     */
    private void handleBackPress() {
        if (leftState >= 4 && rightState >= 4) {
            setResult(RESULT_OK);
            destroyed = true;
            stopOtaServices();
            handler.removeMessages(31);
            handler.sendEmptyMessage(31);
        } else {
            ConfirmDialog ueDialog = new ConfirmDialog(this);
            ueDialog.setContent(getString(R.string.ota_exit_tips), null, null);
            ueDialog.setListener(new ConfirmDialog.ConfirmListener() {

                @Override
                public void onConfirm() {
                    setResult(RESULT_CANCELED);
                    destroyed = true;
                    stopOtaServices();
                    handler.removeMessages(31);
                    handler.sendEmptyMessage(31);
                }

                @Override
                public void cancel() {
                }
            });
            ueDialog.show();
        }
    }

    /**
     * Computes a digest for each bundled firmware asset and compares it with a fixed lower-case
     * hex string per side. A missing, empty or mismatching asset stops the services, shows the
     * damaged-file dialog and returns false.
     */
    private boolean verifyBinFiles() {
        String leftHash = readLeftBinHash();
        String rightHash = readRightBinHash();
        if (StrUtils.isEmpty(leftHash) || StrUtils.isEmpty(rightHash) || !leftHash.equals(
                "6f9844376e87d754d0258d7d9fd1045696afc7a1ae17cb027bc7d5e8ac0cfe8e".toLowerCase())
                || !rightHash.equals(
                "d0ff9bdf67f68d862509a569c7b9bf32b620f8a68d2be7b1129c1ea113f4605d".toLowerCase())) {
            stopOtaServices();

            showErrorDialog(getString(R.string.bin_file_damaged),
                    getString(R.string.exit_upgrade),
                    getString(R.string.re_upgrade));

            return false;
        }
        return true;
    }

    /**
     * Reads the whole left asset in one read sized by available(), then digests it with
     * HmacUtil.computeHmac. It returns null when the asset is empty, the read returns nothing,
     * opening fails or digesting throws. The stream is closed in the finally block on every path.
     */
    private String readLeftBinHash() {
        String source = null;
        // Verify left bin

        InputStream leftIs = null;
        byte[] buffer = null;
        try {
            leftIs = getAssets().open("bes/ew002_left.bin");
            int currentLength = leftIs.available();
            if (currentLength > 0) {
                buffer = new byte[currentLength];
                int readLength = leftIs.read(buffer, 0, currentLength);
                if (readLength <= 0) {
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            buffer = null;
        } finally {
            if (leftIs != null) {
                try {
                    leftIs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            if (buffer != null) {
                source = HmacUtil.computeHmac(this, buffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return source;
    }

    /**
     * This mirrors readLeftBinHash for the right firmware asset, with the same null results for
     * empty, unreadable or failed digests.
     */
    private String readRightBinHash() {
        String source = null;
        // Verify right bin

        InputStream rightIs = null;
        byte[] buffer = null;
        try {
            rightIs = getAssets().open("bes/ew002_right.bin");
            int currentLength = rightIs.available();
            if (currentLength > 0) {
                buffer = new byte[currentLength];
                int readLength = rightIs.read(buffer, 0, currentLength);
                if (readLength <= 0) {
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            buffer = null;
        } finally {

            if (rightIs != null) {
                try {
                    rightIs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            if (buffer != null) {
                source = HmacUtil.computeHmac(this, buffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return source;
    }

    private final BroadcastReceiver otaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (destroyed) {
                return;
            }

            String action = intent.getAction();
            // A missing progress extra reads as -1, so failure and completion broadcasts fall into
            // the first branch. A progress broadcast carrying 0 also lands there, matches no case,
            // and is ignored.
            final int progress = intent.getIntExtra("progress", -1);
            if (StrUtils.isEmpty(action)) {
                return;
            }
            if (progress <= 0) {
                switch (action) {
                    case "com.onemore.app.smartheadset.android.ota.left.failed":
                        if (leftVerificationFailed) {
                            return;
                        }
                        leftFailureReported = true;
                        leftProgressStarted = false;
                        leftVerificationFailed = intent.getBooleanExtra("verificationFailed", false);
                        Logger.info("L verificationFailed = " + leftVerificationFailed);
                        // A failure becomes a hard failure (message 35 after 10 s, arg1 100 when
                        // verification failed) if the file was rejected, the side is already
                        // retrying, or any progress was seen. Otherwise it becomes a soft failure
                        // (message 6 after 5 s). A progress broadcast arriving in between cancels
                        // both.
                        if (leftVerificationFailed || leftState >= 3 || leftProgress >= 0) {
                            handler.removeMessages(35);
                            Message msgLeft = new Message();
                            msgLeft.what = 35;
                            if (leftVerificationFailed) {
                                msgLeft.arg1 = 100;
                            }
                            handler.sendMessageDelayed(msgLeft, 10000);

                        } else {

                            handler.removeMessages(6);
                            handler.sendEmptyMessageDelayed(6, 5000);
                        }
                        break;
                    case "com.onemore.app.smartheadset.android.ota.right.failed":
                        if (rightVerificationFailed) {
                            return;
                        }
                        rightFailureReported = true;
                        rightProgressStarted = false;
                        rightVerificationFailed = intent.getBooleanExtra("verificationFailed", false);
                        Logger.info("R verificationFailed = " + rightVerificationFailed);
                        if (rightVerificationFailed || rightState >= 3 || rightProgress >= 0) {
                            handler.removeMessages(36);
                            Message msgR = new Message();
                            msgR.what = 36;
                            if (rightVerificationFailed) {
                                msgR.arg1 = 100;
                            }
                            handler.sendMessageDelayed(msgR, 10000);
                        } else {
                            handler.removeMessages(7);
                            handler.sendEmptyMessageDelayed(7, 5000);
                        }
                        break;
                    // On left completion it stops the left service. If right is also done it
                    // checks for overall completion. If right never started it starts right now.
                    // If right started but never reported progress, it retries right after 3
                    // seconds.
                    case "com.onemore.app.smartheadset.android.ota.left.over":
                        updateLeftState(5);
                        Intent intentLeft = new Intent(OtaUpgradeActivity.this, LOtaService.class);
                        stopService(intentLeft);

                        leftProgressStarted = false;
                        if (rightState == 5) {
                            checkUpgradeFinished();
                        } else if (rightState == 0) {
                            handler.removeMessages(19);
                            handler.sendEmptyMessage(19);
                        } else if (rightProgress < 0) {
                            handler.removeMessages(34);
                            handler.sendEmptyMessageDelayed(34, 3000);
                        }
                        break;
                    // This mirrors the left completion branch: the left side is started if idle,
                    // or retried after 3 seconds if it has had no progress yet.
                    case "com.onemore.app.smartheadset.android.ota.right.over":
                        updateRightState(5);
                        Intent intentRight = new Intent(OtaUpgradeActivity.this, ROtaService.class);
                        stopService(intentRight);

                        rightProgressStarted = false;
                        if (leftState == 5) {
                            checkUpgradeFinished();
                        } else if (leftState == 0) {
                            handler.removeMessages(18);
                            handler.sendEmptyMessage(18);
                        } else if (leftProgress < 0) {
                            handler.removeMessages(33);
                            handler.sendEmptyMessageDelayed(33, 3000);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }

            // A positive progress value records the side's progress and cancels any pending soft
            // or hard failure for that side, so a transient failure that recovers within the delay
            // has no effect.
            switch (action) {
                case "com.onemore.app.smartheadset.android.ota.left.pro":
                    leftProgress = progress;

                    if (leftFailureReported) {
                        handler.removeMessages(35);
                        handler.removeMessages(6);
                        leftFailureReported = false;
                    }

                    if (!leftProgressStarted && leftProgress < 100) {
                        leftProgressStarted = true;
                    } else if (leftProgress == 100) {
                        leftProgressStarted = false;
                    }

                    updateTotalProgress();
                    break;
                case "com.onemore.app.smartheadset.android.ota.right.pro":
                    rightProgress = progress;
                    if (rightFailureReported) {
                        handler.removeMessages(36);
                        handler.removeMessages(7);
                        rightFailureReported = false;
                    }

                    if (!rightProgressStarted && rightProgress < 100) {
                        rightProgressStarted = true;
                    } else if (rightProgress == 100) {
                        rightProgressStarted = false;
                    }

                    updateTotalProgress();

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns true only when both chosen devices match their expected addresses, ignoring the
     * first two characters in lower case. On a mismatch it clears just the mismatching side so the
     * scan can pick another candidate; both sides stay untouched when either is still null.
     */
    private boolean checkOtaDevice() {
        if (destroyed) {
            return false;
        }
        Logger.info("checkOTADevice============================================================");
        if (leftDeviceInfo != null
                && rightDeviceInfo != null && leftDevice != null && rightDevice != null && !destroyed) {
            if (leftDeviceInfo.getAddress()
                    .toLowerCase()
                    .substring(2)
                    .equals(leftDevice.getAddress()
                            .toLowerCase()
                            .substring(2))
                    && rightDeviceInfo.getAddress()
                    .toLowerCase()
                    .substring(2)
                    .equals(rightDevice.getAddress()
                            .toLowerCase()
                            .substring(2))) {
                Logger.info("checkOTADevice============================================================true");
                return true;
            } else {
                if (!leftDeviceInfo.getAddress()
                        .toLowerCase()
                        .substring(2)
                        .equals(leftDevice.getAddress()
                                .toLowerCase()
                                .substring(2))) {
                    leftDevice = null;
                }
                if (!rightDeviceInfo.getAddress()
                        .toLowerCase()
                        .substring(2)
                        .equals(rightDevice.getAddress()
                                .toLowerCase()
                                .substring(2))) {
                    rightDevice = null;
                }
                Logger.info("checkOTADevice============================================================false");
            }
            return false;
        } else {
            Logger.info("checkOTADevice============================================================false");
            return false;
        }
    }

    /**
     * Reads the expected left and right scan records from the launching intent. A missing extra
     * leaves the field null, which blocks device matching entirely.
     */
    private void readDeviceInfoExtras() {
        Serializable deviceInfo = getIntent().getSerializableExtra("device_left_info");
        Serializable deviceInfoRight = getIntent().getSerializableExtra("device_right_info");

        if (deviceInfo != null) {
            leftDeviceInfo = (ScanRecordParser) deviceInfo;
        }
        if (deviceInfoRight != null) {
            rightDeviceInfo = (ScanRecordParser) deviceInfoRight;
        }
    }

    /**
     * Switches from the scanning view to the progress view; the scanning layout becomes INVISIBLE,
     * so it keeps its space, and the spinner animation is cancelled.
     */
    private void showUpgradeProgressView() {
        if (scanningLayout != null && scanningLayout.getVisibility() == View.VISIBLE) {
            scanningLayout.setVisibility(View.INVISIBLE);
        }

        if (progressInfoLayout != null && progressInfoLayout.getVisibility() != View.VISIBLE) {
            progressInfoLayout.setVisibility(View.VISIBLE);
        }

        if (upgradeHintView != null && upgradeHintView.getVisibility() != View.VISIBLE) {
            upgradeHintView.setVisibility(View.VISIBLE);
        }
        stopScanAnimation();
    }

    /**
     * The state only moves forward: for example, updateLeftState(2) on a side already at 3 leaves
     * it at 3.
     */
    private void updateLeftState(int newState) {
        if (leftState < newState) {
            leftState = newState;
        }
    }

    private void updateRightState(int newState) {
        if (rightState < newState) {
            rightState = newState;
        }
    }

    private void checkUpgradeFinished() {
        if (leftState == 5 && rightState == 5) {
            if (!upgradeFinished) {
                upgradeFinished = true;
                scheduleUpgradeTimeoutCheck();
            }
        }
    }

    /**
     * Records the finish time and starts the ramp messages (21) that drive the last part of the
     * bar.
     */
    private void scheduleUpgradeTimeoutCheck() {
        finishedTime = System.currentTimeMillis();

        handler.removeMessages(21);
        handler.sendEmptyMessageDelayed(21, 1500);
    }

    /**
     * The base is the integer average of both progress values; for example, left 100 and right 60
     * give (88900 + 53340) / 1778 = 80, scaled to 80 * 80 / 100 = 64. After finishing, two points
     * are added per three seconds: both at 100 plus 15 s gives 80 + 10 = 90, and 30 s gives 100.
     * The start values of -1 give 0. The result is clamped to 0..100, and the bar only moves
     * forward.
     */
    private void updateTotalProgress() {

        int basePart = (leftProgress * 889 + rightProgress * 889) / 1778;

        int increasePart = 0;
        if (finishedTime > 0) {
            long timeDiff = System.currentTimeMillis() - finishedTime;
            increasePart = (int) ((float) (timeDiff) / 1000 * 2 / 3);
        }
        int totalProgress =basePart* 80/100+increasePart;
        if (totalProgress > 100) {
            totalProgress = 100;
        }
        if (totalProgress < 0) {
            totalProgress = 0;
        }
        if (totalProgress > progressBar.getProgress()) {
            progressBar.setProgress(totalProgress);
            totalProgressText.setText(totalProgress + "%");
        }
    }

    /**
     * The spinner makes one full turn around its centre per second, repeats forever at constant
     * speed, and the animation object is built once and reused.
     */
    private void startScanAnimation() {
        if (scanRotateAnimation == null) {
            LinearInterpolator interpolator = new LinearInterpolator();
            // rotate的参数依次为：旋转开始的角度，旋转到的角度(正值为顺时针)，
            // 中心点的类型(相对自己，相对父对象)，中心点X轴坐标，中心点类型，Y轴坐标；
            scanRotateAnimation =
                    new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scanRotateAnimation.setDuration(500 * 2);
            scanRotateAnimation.setRepeatCount(Animation.INFINITE);
            scanRotateAnimation.setInterpolator(interpolator);
        }

        scanLoadingImage.startAnimation(scanRotateAnimation);
    }

    private void stopScanAnimation() {
        if (scanRotateAnimation != null) {
            scanRotateAnimation.cancel();
        }
    }

    /**
     * Every content view set on this activity also acquires the upgrade wake lock, which onDestroy
     * releases.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setWakeLock(getApplicationContext(), true);
    }
}
