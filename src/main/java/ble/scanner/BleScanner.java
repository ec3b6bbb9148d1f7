package ble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans with the framework's LE scanner. With a report delay, the controller batches the results
 * where hardware batching is wanted and supported; otherwise the single results of each delay are
 * collected here and handed on as one batch.
 */
public class BleScanner {
    private static BleScanner instance;

    private final Map<BleScanCallback, Scan> scans = new HashMap<>();

    public static synchronized BleScanner getInstance() {
        if (instance == null) {
            instance = new BleScanner();
        }
        return instance;
    }

    public void startScan(List<BleFilter> filters, BleScanSettings settings, BleScanCallback callback) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null || scans.containsKey(callback)) {
            return;
        }
        boolean hardwareBatching = settings.reportDelay > 0 && settings.useHardwareBatching
                && BluetoothAdapter.getDefaultAdapter().isOffloadedScanBatchingSupported();
        ScanSettings.Builder builder = new ScanSettings.Builder()
                .setScanMode(settings.scanMode)
                .setCallbackType(settings.callbackType);
        if (hardwareBatching) {
            builder.setReportDelay(settings.reportDelay);
        }
        List<ScanFilter> scanFilters = new ArrayList<>();
        for (BleFilter filter : filters) {
            scanFilters.add(filter.scanFilter);
        }
        Scan scan = new Scan(callback, hardwareBatching ? 0 : settings.reportDelay);
        scans.put(callback, scan);
        // No filter goes as null, which every host reads as all advertisers; Robolectric reads an
        // empty list as none.
        scanner.startScan(scanFilters.isEmpty() ? null : scanFilters, builder.build(), scan);
        scan.scheduleBatch();
    }

    /**
     * Results still waiting for their batch are dropped. A callback that is not scanning is
     * ignored.
     */
    public void stopScan(BleScanCallback callback) {
        Scan scan = scans.remove(callback);
        if (scan == null) {
            return;
        }
        scan.handler.removeCallbacksAndMessages(null);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scan);
        }
    }

    private static class Scan extends ScanCallback {
        private final BleScanCallback callback;
        /**
         * The delay this class batches over; 0 when results go on one by one or the controller
         * batches them.
         */
        private final long batchDelay;
        private final List<BleDevice> pending = new ArrayList<>();
        private final Handler handler = new Handler(Looper.getMainLooper());

        private final Runnable flush = new Runnable() {
            @Override
            public void run() {
                if (!pending.isEmpty()) {
                    List<BleDevice> batch = new ArrayList<>(pending);
                    pending.clear();
                    callback.onBatchScanResults(batch);
                }
                scheduleBatch();
            }
        };

        Scan(BleScanCallback callback, long batchDelay) {
            this.callback = callback;
            this.batchDelay = batchDelay;
        }

        void scheduleBatch() {
            if (batchDelay > 0) {
                handler.postDelayed(flush, batchDelay);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (batchDelay > 0) {
                pending.add(new BleDevice(result));
            } else {
                callback.onScanResult(callbackType, new BleDevice(result));
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            List<BleDevice> batch = new ArrayList<>();
            for (ScanResult result : results) {
                batch.add(new BleDevice(result));
            }
            callback.onBatchScanResults(batch);
        }

        @Override
        public void onScanFailed(int errorCode) {
            callback.onScanFailed(errorCode);
        }
    }
}
