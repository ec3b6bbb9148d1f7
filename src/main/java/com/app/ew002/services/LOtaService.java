/*
 * Supplies BaseOtaService with the left-side transport for a firmware upgrade over BLE or classic
 * Bluetooth: connecting, writing chunks, broadcasting progress, completion and failure, and saving
 * and loading the image hash and random code under left-side keys. onStartCommand reads the
 * device, image path, magic code and mode, builds the matching connector and, on Android O and
 * later, runs in the foreground. Over BLE the base class hears of the connection only after
 * link-up, service discovery, the MTU request and notification enabling. Each completed BLE write
 * calls sendBlock for pendingData. Flags such as cancelled, mtu and retryCount come from the base
 * class.
 */
package com.app.ew002.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.util.BleUuids;
import app.util.HexUtil;
import app.util.Logger;
import app.util.StrUtils;
import app.util.TrackerPrefs;

import bt.BtConnection;
import bt.LeConnector;
import bt.callback.DataListener;
import bt.callback.ExtendedListener;

import com.app.ew002.activity.OtaUpgradeActivity;
import com.app.ew002.application.Ew002Application;
import com.bitaxon.app.ew002.wizard.freebuds.R;

public class LOtaService extends BaseOtaService {

    private LeConnector leConnector;
    private BtConnection classicConnector;
    /**
     * Last progress value broadcast; starting at -1 lets the first value, even 0, go out.
     */
    private int lastProgress = -1;

    /**
     * Classic-link events go straight to the base class; a connection change after cancel is
     * dropped, but received data is forwarded regardless.
     */
    private final DataListener classicCallback = new DataListener() {
        @Override
        public void onConnectionChanged(boolean connected) {
            if (cancelled) return;
            LOtaService.this.onConnectionChanged(connected);
        }

        @Override
        public void onDataReceived(byte[] data) {
            LOtaService.this.onDataReceived(data);
        }
    };

    /**
     * BLE events form a setup chain of link up, service discovery, MTU request and notification
     * enable, and only the last step reports the connection to the base class.
     */
    private final ExtendedListener leCallback = new ExtendedListener() {

        @Override
        public void onServicesDiscovered(int status) {
            if (cancelled) return;
            // Both the service and its write characteristic must be present before the MTU is
            // requested.
            if (leConnector.checkService(BleUuids.serviceUuid, BleUuids.writeUuid)) {
                // If the MTU request cannot be sent, setup skips ahead to enabling notifications
                // with mtu unchanged; otherwise onMtuChanged continues the chain.
                if (!leConnector.requestMtu(getDefaultMtu())) {
                    showAppLog("xjp", "requestMtu result false");
                    enableNotifications();
                } else {
                    showMessage(R.string.configing_mtu);
                }
            } else {
                showAppLog("xjp", "onServicesDiscovered error service");
                showMessage(R.string.ota_error_service_uuid);
                // A device without the expected service is handed to retryAfter with 129 and 1000L
                // instead of continuing setup.
                retryAfter(129, 1000L);
            }
        }

        @Override
        public void onMtuChanged(int status, int value) {
            if (cancelled) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                showAppLog("xjp", "onMtuChanged mtu = " + value);
                // Only a successful result replaces mtu; on failure the earlier value stays, and
                // over BLE that is what getMtu returns.
                mtu = value;
                showMessage(R.string.config_mtu_successfully);
            } else {
                showAppLog("xjp", "onMtuChanged false status = " + status);
                showMessage(R.string.config_mtu_failed);
            }
            // Notifications are enabled whether or not the MTU change succeeded, so setup carries
            // on either way.
            enableNotifications();
        }

        @Override
        public void onConnectionChanged(boolean connected) {
            if (cancelled) return;
            if (connected) {
                showAppLog("xjp", "onConnectionStateChanged connected ready to discoverServices");
                // Link-up alone is not reported; discovery must finish and notifications be
                // enabled first.
                discoverServices();
            } else {
                showAppLog("xjp", "Left onConnectionStateChanged connected = false");
                LOtaService.this.onConnectionChanged(connected);
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
            LOtaService.this.onDataReceived(data);
        }

        @Override
        public void onWritten(int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Over BLE a chunk counts as sent only on this write-completed callback, and this
                // callback is what calls sendBlock again, so writes follow one another.
                onChunkWritten();
                sendBlock(pendingData);
            } else {
                showAppLog("xjp", "onWritten return false status is " + status);
            }
        }

        @Override
        public void onCharacteristicNotifyEnabled(int status) {
            if (cancelled) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                showAppLog("xjp", "Left onConnectionStateChanged connected = true");
                // This is the single place where a BLE connection is reported as up to the base
                // class.
                LOtaService.this.onConnectionChanged(true);
            } else {
                showAppLog("xjp", "Left onCharacteristicNotifyEnabled false status is " + status);
            }
        }
    };

    /**
     * Writes one chunk over BLE. When cancelled it returns true, so the caller treats the chunk as
     * written without the link being touched.
     */
    private boolean writeLeData(byte[] data) {
        if (cancelled) return true;
        if (leConnector.write(data)) {
            // Success resets retryCount and clears waitingAck. Each failure adds one to
            // retryCount. The chunk is counted later, in onWritten.
            retryCount = 0;
            waitingAck = false;
            return true;
        }
        retryCount++;
        return false;
    }

    /**
     * Classic writes have no completion callback, so a chunk is counted as soon as write returns
     * true; when cancelled it returns false.
     */
    private boolean writeClassicData(byte[] data) {
        if (cancelled) return false;
        if (classicConnector.write(data)) {
            onChunkWritten();
            return true;
        }
        return false;
    }

    /**
     * Classic mode has no setup chain: startOta runs only if connect returns true, and nothing
     * more happens on false.
     */
    private void startTransfer() {
        if (cancelled) return;
        if (classicConnector.connect(device)) {
            startOta();
        }
    }

    private void discoverServices() {
        if (cancelled) return;
        // true only means the request was issued; results come in onServicesDiscovered. On false
        // the link is dropped and an error message shown.
        if (!leConnector.discoverServices()) {
            showAppLog("xjp", "discoverServices reture false so bad");
            leConnector.disconnect();
            showMessage(R.string.discover_services_error);
        } else {
            showAppLog("xjp", "discoverServices reture true but we need to wait the callback");
        }
    }

    private void enableNotifications() {
        if (cancelled) return;
        // On success the outcome arrives in onCharacteristicNotifyEnabled; on failure the
        // connector is refreshed and then disconnected, ending this attempt.
        if (leConnector.enableCharacteristicNotification(BleUuids.serviceUuid, BleUuids.writeUuid, BleUuids.notifyUuid)) {
            showAppLog("xjp", "enableCharacteristicNotification return true");
        } else {
            showAppLog("xjp", "enableCharacteristicNotification false ");
            leConnector.refresh();
            leConnector.disconnect();
        }
    }

    @Override
    protected void connect() {
        if (cancelled) return;
        if (bleMode) {
            if (!leConnector.connect(this, device)) {
                leConnector.disconnect();
            } else {
                retryCount = 0;
                showAppLog("xjp", "LOtaService ------------- onConnecting ");
                startOta();
            }
        } else {
            startTransfer();
        }
    }

    @Override
    protected void saveBinSha(Application app, byte[] data) {
        // Left-specific keys let both sides keep their saved image hash and random code at the
        // same time.
        TrackerPrefs.saveBinShaLeft(app, data);
    }

    @Override
    protected byte[] loadBinSha(Application app) {
        return TrackerPrefs.loadBinShaLeft(app);
    }

    @Override
    protected void disconnect() {
        showAppLog("xjp", "LOtaService ------------- disconnect ");
        if (bleMode) {
            if (null != leConnector) {
                leConnector.disconnect();
            }
        } else {
            if (classicConnector != null) {
                classicConnector.disconnect();
            }
        }
    }

    @Override
    protected void onBlockDone(int block, int nextBlock) {
        super.onBlockDone(block, nextBlock);
    }

    @Override
    protected void saveRandomCode(Application app, byte[] data) {
        TrackerPrefs.saveRandomCodeLeft(app, data);
    }

    @Override
    protected void onOtaFailed(boolean readFailed) {
        super.onOtaFailed(readFailed);
        showAppLog("xjp", "LOtaService ------------- onOtaFailed ");
        Intent intent = new Intent("com.onemore.app.smartheadset.android.ota.left.failed");
        intent.putExtra("verificationFailed", readFailed);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected boolean writeData(byte[] buffer) {
        return bleMode ? writeLeData(buffer) : writeClassicData(buffer);
    }

    @Override
    protected byte[] loadRandomCode(Application app) {
        return TrackerPrefs.loadRandomCodeLeft(app);
    }

    @Override
    protected int getMtu() {
        if (bleMode) {
            return mtu;
        }
        return mtu <= 0 ? getDefaultMtu() : mtu;
    }

    @Override
    protected void setupConnector() {
        // Only the connector matching bleMode is built, so the other stays null, hence the null
        // checks in disconnect. Needs side and bleMode set first. Each start builds a fresh
        // connector.
        // The link of an earlier start is closed before its connector is replaced.
        if (leConnector != null) {
            leConnector.disconnect();
        }
        if (classicConnector != null) {
            classicConnector.disconnect();
        }
        if (bleMode) {
            leConnector = new LeConnector();
            leConnector.setSide(side);
            leConnector.setListener(leCallback);
        } else {
            classicConnector = new BtConnection();
            classicConnector.addListener(classicCallback);
        }
        // Base setup runs only after the new connector and its listener are in place.
        super.setupConnector();
    }

    @Override
    protected void onProgress(int value) {
        if (lastProgress != value) {
            lastProgress = value;

            Intent intent = new Intent("com.onemore.app.smartheadset.android.ota.left.pro");
            intent.putExtra("progress", value);
            broadcaster.sendBroadcast(intent);
        }
    }

    @Override
    protected boolean isBleMode() {
        return bleMode;
    }

    @Override
    protected void onOtaOver() {
        super.onOtaOver();
        showAppLog("xjp", "LOtaService ------------- onOtaOver ");
        Intent intent = new Intent("com.onemore.app.smartheadset.android.ota.left.over");
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onChunkWritten() {
        super.onChunkWritten();
    }

    @Override
    protected void onTimeout() {
        super.onTimeout();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand, so side is already "L" when setupConnector
        // passes it to the LE connector.
        side = "L";
        showAppLog("xjp", "LOtaService ------------- onCreate ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        showAppLog("xjp", "LOtaService ------------- onDestroy ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart passes a null intent; the method returns before any setup, so no
        // connector is built and no foreground notification is posted.
        if (intent == null) return START_STICKY;
        showAppLog("xjp", "LOtaService ------------- onStartCommand ");
        // Read as a Parcelable extra into the base device field that both connect paths use.
        device = intent.getParcelableExtra("ota_device_name");

        String path = intent.getStringExtra("bin_path");
        // When StrUtils.isEmpty reports no path, a fixed left image path is used and useDefaultBin
        // marks that choice.
        if (StrUtils.isEmpty(path)) {
            binPath = "bes/ew002_left.bin";
            useDefaultBin = true;
        } else {
            binPath = path;
            useDefaultBin = false;
        }

        byte[] magic = intent.getByteArrayExtra("MagicCode");
        // Without the extra, magicCode keeps its current value.
        if (magic != null) {
            Logger.info("L magicCode = " + HexUtil.toHex(magic));
            magicCode = magic;
        }

        // The current bleMode is the default, so an intent without the extra keeps the previous
        // mode; setupConnector must come after this read.
        bleMode = intent.getBooleanExtra("is_ble_ota", bleMode);
        setupConnector();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            //Build.VERSION_CODES.O及以上的版本Notification必须要设置NotificationChannel
            NotificationChannel channel = notificationManager.
                    getNotificationChannel("FlyPods");
            // The channel is created only the first time it is missing; ROtaService looks up the
            // same channel id.
            if (channel == null) {
                channel = new NotificationChannel(
                        "FlyPods",
                        getString(R.string.headset_upgrade),
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(getString(R.string.headset_upgrade));
                notificationManager.createNotificationChannel(channel);
            }

            // Tapping the notification opens OtaUpgradeActivity; SINGLE_TOP reuses it if it is
            // already on top.
            Intent notifiIntent = new Intent(Ew002Application.getInstance(), OtaUpgradeActivity.class);
            notifiIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifiIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder =
                    new Notification.Builder(LOtaService.this, "FlyPods");
            builder.setContentTitle(getString(R.string.headset_upgrade));
            builder.setContentText("");
            builder.setContentIntent(contentIntent);
            builder.setWhen(System.currentTimeMillis());
            builder.setPriority(Notification.PRIORITY_MIN);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setAutoCancel(true);

            // Runs the service in the foreground with this notification, using id 531.
            startForeground(531, builder.build());
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
