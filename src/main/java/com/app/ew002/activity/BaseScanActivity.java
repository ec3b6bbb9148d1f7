/*
 * Base activity for screens that search for nearby Bluetooth devices whose names contain "ota",
 * using either a classic scan or a BLE scan. A scan starts through requestScanPermission, which
 * checks location permission, then for BLE the GPS setting, then whether the adapter is on; each
 * start is posted to the shared handler and stopped by a 20-second timeout runnable. The flags
 * scanning and bleScanning guard each runnable, so starts and stops can be posted repeatedly
 * without doubling a scan. Matches reach subclasses through package-private hook methods, and the
 * activity also keeps BleService bound until it is destroyed.
 */
package com.app.ew002.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import app.util.Logger;
import app.util.StrUtils;

import app.support.AppKeyProvider;
import app.ui.StatusBarUtils;

import bt.base.BluetoothScanner;
import bt.callback.ConnectionCallback;

import com.app.ew002.services.BleService;
import com.app.ew002.views.ConfirmDialog;
import com.app.ew002.views.LocationPermissionDialog;
import com.bitaxon.app.ew002.wizard.freebuds.R;

import ble.scanner.BleDevice;
import ble.scanner.BleFilter;
import ble.scanner.BleScanCallback;
import ble.scanner.BleScanSettings;
import ble.scanner.BleScanner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * 扫描基类
 */
public abstract class BaseScanActivity extends AppCompatActivity {

    protected LocalBroadcastManager broadcastManager;
    private Toolbar toolbar;
    private BluetoothScanner scanner;
    /**
     * Read only in setupStatusBar, so a subclass must set it before calling setContentView for it
     * to take effect.
     */
    protected boolean lightStatusBar = false;//浅色状态栏，白色
    /**
     * Set first thing in onDestroy; setContentView checks it and skips all view setup once it is
     * true.
     */
    protected boolean destroyed = false; //是否已经销毁
    /**
     * Shared queue for every scan start, stop and restart runnable; onDestroy removes the pending
     * start and restart ones.
     */
    protected final ScanHandler handler = new ScanHandler(BaseScanActivity.this);
    /**
     * True while a classic scan started by startClassicRunnable is running; cleared by
     * stopClassicRunnable, restartBleRunnable or the scan callback's finish.
     */
    private boolean scanning = false;
    private BleScanner bleScanner;
    /**
     * True while a BLE scan started by startBleRunnable is running; cleared by stopBleRunnable or
     * restartClassicRunnable.
     */
    private boolean bleScanning = false;

    /**
     * Set only once onServiceConnected runs, so onDestroy unbinds only a connection that was
     * actually made.
     */
    private boolean serviceBound = false;

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a finished
     * activity alive; messages that arrive after it has been collected are dropped.
     */
    public static class ScanHandler extends Handler {
        private final WeakReference<BaseScanActivity> activityRef;

        ScanHandler(BaseScanActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseScanActivity activity = activityRef.get();
            if (activity != null) {
                // Message code 31 closes the screen; every other code goes to the onHandlerMessage
                // hook.
                if (31 == msg.what) {
                    activity.exitActivity();
                } else {
                    activity.onHandlerMessage(msg);
                }
            }
        }
    }

    @SuppressWarnings("unused")
    void onHandlerMessage(Message msg) {
    }

    void exitActivity() {
        finish();
    }

    protected abstract void initLayout();

    protected abstract void initData();

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (destroyed) return;
        initLayout();
        initToolbar();
        // 设置状态栏样式
        setupStatusBar();
        // 初始化View数据
        initData();
    }

    /**
     * Creates the classic scanner lazily and reuses it; startBleScan also reads the adapter state
     * from it.
     */
    protected BluetoothScanner getScanner() {
        if (scanner == null) {
            scanner = new BluetoothScanner(this);
        }
        return scanner;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request codes match the enable-Bluetooth prompts: 124 comes from startBleScan and
        // 541 from startClassicScan. Once the user agrees, the scan starts at once, and any delay
        // asked for first is not applied.
        switch (requestCode) {
            case 124:
                if (Activity.RESULT_OK == resultCode) {
                    handler.post(startBleRunnable);
                }
                break;
            case 541:
                if (Activity.RESULT_OK == resultCode) {
                    handler.post(startClassicRunnable);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Nammu must be initialised before requestScanPermission or requestWakeLockPermission call
        // its checks.
        Nammu.init(getApplicationContext());
        // A window feature must be requested before content is added, so this runs ahead of
        // super.onCreate and any setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        broadcastManager = LocalBroadcastManager.getInstance(BaseScanActivity.this);
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, BleService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        handler.removeCallbacks(startBleRunnable);
        handler.removeCallbacks(startClassicRunnable);
        handler.removeCallbacks(restartClassicRunnable);
        handler.removeCallbacks(restartBleRunnable);

        stopClassicScan();
        stopBleScan();
        if (scanner != null) {
            scanner.release();
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        super.onDestroy();
    }

    private void setupStatusBar() {
        // On Lollipop and later the translucent bars are cleared so the status bar can take a
        // solid colour. From M on, the colour and system UI flags depend on lightStatusBar: when
        // it is true the layout also extends under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (lightStatusBar) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    StatusBarUtils.setStatusBarColor(BaseScanActivity.this, AppKeyProvider.getColor(BaseScanActivity.this, R.color.tranparent_white));
                } else {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    StatusBarUtils.setStatusBarColor(BaseScanActivity.this, AppKeyProvider.getColor(BaseScanActivity.this, R.color.emui_color_gray_1));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    //刘海屏使用默认显示模式
                    WindowManager.LayoutParams attributes = getWindow().getAttributes();
                    attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                    getWindow().setAttributes(attributes);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            // Only the translucent flag is added to the attributes object on this path; nothing
            // further is done here for pre-Lollipop devices.
            localLayoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initToolbar() {
        // Empties the toolbar title and makes its background fully transparent (alpha 0) before
        // installing it as the action bar.
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.getBackground().setAlpha(0);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
        }
    }

    private void showLocationPermissionDialog() {
        // From M on, a dialog explaining the missing location permission is shown only when no
        // rationale is to be shown; its confirm button closes the screen, and the return keeps the
        // closing finish below from dismissing it at once. In every other case the screen finishes
        // straight away, after a toast below M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            } else {
                Logger.info("shouldShowRequestPermissionRationale = false");
                final LocationPermissionDialog dialog = new LocationPermissionDialog(this);
                dialog.setContent(getString(R.string.location_permissions_disabled), getString(R.string.confirm), getString(R.string.to_open_gps));
                dialog.init();
                dialog.setListener(new LocationPermissionDialog.LocationListener() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }

                    @Override
                    public void cancel() {

                    }
                });
                dialog.show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.location_permissions_disabled), Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * The binder is cast but not kept; the connection only tracks whether the service is bound.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            @SuppressWarnings("unused")
            BleService.LocalBinder binder = (BleService.LocalBinder) service;
            serviceBound = true;
            onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private void onServiceBound() {
    }

    //================================Classic Bluetooth======================================

    void onScanStopped() {

    }

    @SuppressWarnings("unused")
    void onBleDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        //for override
    }

    /**
     * Callback for the classic scanner: onConnected logs the start, onDisconnected is treated as
     * the scan ending, and onCommandReceived delivers each found device.
     */
    private final ConnectionCallback scanCallback = new ConnectionCallback() {
        @Override
        public void onDisconnected() {
            Logger.info("onScanFinish ");
            // The scan ended by itself, so the pending 20-second timeout is cancelled; otherwise
            // it would later find scanning still set from a newer scan and stop it early.
            handler.removeCallbacks(stopClassicRunnable);
            onScanStopped();
            scanning = false;
        }

        @Override
        public void onCommandReceived(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Logger.logWithTag("dev", "onFound name = " + device.getName() + "  address = " + device.getAddress() + "  type = " + device.getType());
            // The classic test runs first, so a device of unknown type named "OTA_SPP_1" goes to
            // onClassicDeviceFound, while an unknown-type "OTA_LE" fails the "spp" check and goes
            // to onBleDeviceFound.
            if (isClassicOtaDevice(device, scanRecord)) {
                onClassicDeviceFound(device, rssi, scanRecord);
            } else if (isBleOtaDevice(device, scanRecord)) {
                onBleDeviceFound(device, rssi, scanRecord);
            }
        }

        @Override
        public void onConnected() {
            Logger.info("onScanStart ");
        }

    };

    /**
     * Accepts classic or unknown device types whose name contains both "ota" and "spp", in any
     * case.
     */
    private boolean isClassicOtaDevice(BluetoothDevice device, byte[] scanRecord) {
        if (null == device) return false;
        if (device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC && device.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN)
            return false;
        return !StrUtils.isEmpty(device.getName()) && isOtaSppName(device.getName());
    }

    /**
     * Accepts LE, dual or unknown device types whose name contains "ota" in any case.
     */
    private boolean isBleOtaDevice(BluetoothDevice device, byte[] scanRecord) {
        if (null == device) return false;
        if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE && device.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN
                && device.getType() != BluetoothDevice.DEVICE_TYPE_DUAL)
            return false;
        return !StrUtils.isEmpty(device.getName()) && isOtaName(device.getName());
    }

    private boolean isOtaSppName(String name) {
        if (StrUtils.isEmpty(name)) return false;
        return name.toLowerCase().contains("ota") && name.toLowerCase().contains("spp");
    }

    private final Runnable startClassicRunnable = new Runnable() {
        @Override
        public void run() {
            // The scanning guard makes repeated posts harmless. Any earlier timeout is removed
            // before a new one is set, so exactly one stop is pending, 20 seconds after this
            // start.
            if (!scanning) {
                onScanStarting();
                getScanner().startScan(scanCallback);
                scanning = true;
                handler.removeCallbacks(stopClassicRunnable);
                //20秒后停止扫描
                handler.postDelayed(stopClassicRunnable, 20 * 1000);
            }
        }
    };

    private void onScanStarting() {

    }

    /**
     * A delay of 0 posts the start at once; otherwise it runs after that many milliseconds. If
     * Bluetooth is off, the user is asked to turn it on instead, and onActivityResult resumes the
     * scan under code 541.
     */
    private void startClassicScan(long delay) {
        if (getScanner().getAdapter().isEnabled()) {
            if (0 == delay) {
                handler.post(startClassicRunnable);
            } else {
                handler.postDelayed(startClassicRunnable, delay);
            }
        } else {
            Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(mIntent, 541);
        }
    }

    @SuppressWarnings("unused")
    void onClassicDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {

    }

    private final Runnable stopClassicRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing unless a classic scan is running, so the timeout and stopClassicScan
            // can both run without calling onScanStopped twice.
            if (scanning) {
                getScanner().stopScan();
                onScanStopped();
                scanning = false;
            }
        }
    };
    private final Runnable restartBleRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends any running classic scan and cancels a pending classic start, then drops any
            // queued BLE start before a fresh BLE start is scheduled 1000 ms later through the
            // location check.
            if (scanning) {
                handler.removeCallbacks(BaseScanActivity.this.startClassicRunnable);
                getScanner().stopScan();
                onScanStopped();
                scanning = false;
            }
            handler.removeCallbacks(BaseScanActivity.this.startBleRunnable);
            BaseScanActivity.this.scanAfterLocationCheck(1000);
        }
    };

    /**
     * Below M the BLE scan starts straight away. On M and later, when the GPS provider is off, a
     * dialog asks first: confirm starts the scan with the same delay, and cancel starts nothing.
     * If the location service cannot be obtained, the scan also starts directly.
     */
    private void scanAfterLocationCheck(final long delay) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startBleScan(delay);
            return;
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            final ConfirmDialog dialog = new ConfirmDialog(BaseScanActivity.this);
            dialog.setContent(getString(R.string.open_gps_start_scann), getString(R.string.confirm), getString(R.string.cancel));
            dialog.init();
            dialog.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    startBleScan(delay);
                }

                @Override
                public void cancel() {

                }
            });
            dialog.show();
        } else {
            startBleScan(delay);
        }
    }

    //================================BLEBLEBLEBLEBLEBLE======================================
    private final BleScanCallback bleScanCallback = new BleScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            Logger.info("onBleScanFailed ");
        }

        @Override
        public void onScanResult(int callbackType, BleDevice result) {
            Logger.logWithTag("dev", "onBleScanResult " + result.getDevice());
        }

        @Override
        public void onBatchScanResults(List<BleDevice> results) {
            Logger.logWithTag("dev", "onBatchScanResults -------------------" + results.size());
            List<BluetoothDevice> allDevices = new ArrayList<>();
            List<BluetoothDevice> namedDevices = new ArrayList<>();
            List<BleDevice> otaDevices = new ArrayList<>();
            // Every result's device is added to allDevices, but only devices with a name
            // containing "ota" reach the two OTA lists. For example, a batch named "OTA-1",
            // "Headset" and unnamed gives one OTA result and three devices.
            for (int i = 0; i < results.size(); i++) {
                allDevices.add(results.get(i).getDevice());
                if (results.get(i) != null && results.get(i).getDevice() != null && results.get(i).getDevice().getName() != null) {
                    if (isOtaName(results.get(i).getDevice().getName())) {
                        namedDevices.add(results.get(i).getDevice());
                        otaDevices.add(results.get(i));
                    }
                }
            }
            // Subclasses see the OTA list first and the raw batch last, after the private named
            // and all-device hooks.
            onOtaResults(otaDevices);
            onNamedDevices(namedDevices);
            onAllDevices(allDevices);
            onBatchResults(results);
        }
    };

    boolean isFilteredResult(BleDevice result) {
        // Signals weaker than -100 dBm are rejected: -101 returns false, while -100 goes on to the
        // address check.
        int rssi = result.getRssi();
        if (rssi < -100) return false;
        String filteredAddress = "";
        if (StrUtils.isEmpty(filteredAddress)) {
            return true;
        }

        // The address is tried three ways against the filter value: as given, then ignoring case,
        // then with colons removed, so a filter of "aabbcc" matches "AA:BB:CC:DD:EE:FF" at the
        // last step.
        if (result.getDevice().getAddress().contains(filteredAddress)) {
            return true;
        }

        String address = result.getDevice().getAddress().toUpperCase();
        filteredAddress = filteredAddress.toUpperCase();
        if (address.contains(filteredAddress))
            return true;

        address = address.replace(":", "");
        filteredAddress = filteredAddress.replace(":", "");
        return address.contains(filteredAddress);
    }

    void onBatchResults(List<BleDevice> results) {
    }

    void onOtaResults(List<BleDevice> results) {
        //for override
    }

    private void onNamedDevices(List<BluetoothDevice> namedDevices) {
    }

    private void onAllDevices(List<BluetoothDevice> allDevices) {
    }

    /**
     * A plain case-insensitive substring test, so "MyOTA" matches and so does "Rotary", because
     * "rotary" contains "ota".
     */
    private boolean isOtaName(String name) {
        if (StrUtils.isEmpty(name)) return false;
        return name.toLowerCase().contains("ota");
    }

    private BleScanner getBleScanner() {
        // Caches the BleScanner singleton on first use.
        if (null == bleScanner) {
            bleScanner = BleScanner.getInstance();
        }
        return bleScanner;
    }

    void stopBleScan() {
        // Posted rather than run directly, so the stop happens on the handler's thread after
        // anything already queued.
        handler.post(stopBleRunnable);
    }

    private final Runnable startBleRunnable = new Runnable() {
        @Override
        public void run() {
            if (!bleScanning) {
                // Balanced scan mode with hardware batching and a 1000 ms report delay, with an
                // empty filter list so no device is filtered out by the scanner.
                BleScanSettings.Builder builder = new BleScanSettings.Builder();
                builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                builder.setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH);
                builder.setReportDelay(1000L);
                builder.setUseHardwareBatching(true);
                BleScanSettings scanSettings = builder.build();
                List<BleFilter> filters = new ArrayList<>();
                getBleScanner().stopScan(null);
                getBleScanner().startScan(filters, scanSettings, bleScanCallback);

                onBleScanStarted();
                bleScanning = true;

                // As with the classic scan, the old timeout is replaced so one stop is pending, 20
                // seconds after this start.
                handler.removeCallbacks(BaseScanActivity.this.stopBleRunnable);
                handler.postDelayed(stopBleRunnable, 20 * 1000);
            }
        }
    };

    private final Runnable stopBleRunnable = new Runnable() {
        @Override
        public void run() {
            // The bleScanning guard keeps repeated stops from calling onBleScanStopped more than
            // once.
            if (bleScanning) {
                getBleScanner().stopScan(BaseScanActivity.this.bleScanCallback);
                Logger.info("stopBleScanRun ---------- ");
                onBleScanStopped();
                bleScanning = false;
            }
        }
    };
    private final Runnable restartClassicRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends any running BLE scan without calling onBleScanStopped, drops queued BLE and
            // classic starts, and then schedules a classic start 1000 ms later.
            if (bleScanning) {
                handler.removeCallbacks(BaseScanActivity.this.startBleRunnable);
                getBleScanner().stopScan(BaseScanActivity.this.bleScanCallback);
                Logger.info("stopBleScanRun ---------- ");
                bleScanning = false;
            }
            handler.removeCallbacks(BaseScanActivity.this.startClassicRunnable);
            startClassicScan(1000);
        }
    };


    void stopClassicScan() {
        handler.post(stopClassicRunnable);
    }

    void onBleScanStopped() {
    }

    void onBleScanStarted() {
    }

    /**
     * Uses the classic scanner's adapter to check whether Bluetooth is on; if it is off, the
     * enable prompt uses code 124, and onActivityResult then posts the BLE start.
     */
    private void startBleScan(long delay) {
        if (getScanner().getAdapter().isEnabled()) {
            if (0 == delay) {
                handler.post(startBleRunnable);
            } else {
                handler.postDelayed(startBleRunnable, delay);
            }
        } else {
            Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(mIntent, 124);
        }
    }

    /**
     * Below M no runtime check is needed. From M on, coarse location must be granted, either
     * already or through the Nammu prompt, before a BLE scan (after the GPS check) or a classic
     * scan starts. Refusal leads to showLocationPermissionDialog, which closes the screen.
     */
    void requestScanPermission(final boolean isBle) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (isBle) {
                scanAfterLocationCheck(0);
            } else {
                startClassicScan(0);
            }
        } else {
            String locationPerms = Manifest.permission.ACCESS_COARSE_LOCATION;
            if (Nammu.checkPermission(locationPerms)) {
                if (isBle) {
                    scanAfterLocationCheck(0);
                } else {
                    startClassicScan(0);
                }
            } else {
                Nammu.askForPermission(this, locationPerms, new PermissionCallback() {
                    @Override
                    public void permissionGranted() {
                        if (isBle) {
                            scanAfterLocationCheck(0);
                        } else {
                            startClassicScan(0);
                        }
                    }

                    @Override
                    public void permissionRefused() {
                        showLocationPermissionDialog();
                    }
                });
            }
        }
    }

    void requestWakeLockPermission() {
        // Asks for the wake-lock permission only if it is not already granted; neither answer
        // triggers any action.
        String permission = Manifest.permission.WAKE_LOCK;
        if (!Nammu.checkPermission(permission)) {
            Nammu.askForPermission(this, permission, new PermissionCallback() {
                @Override
                public void permissionGranted() {

                }

                @Override
                public void permissionRefused() {

                }
            });
        }
    }
}
