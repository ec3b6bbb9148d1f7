package ble.scanner;

import java.util.List;

/**
 * Hears a scan: single results without a report delay, batches with one, and failures with the
 * framework's error code.
 */
public interface BleScanCallback {
    void onScanResult(int callbackType, BleDevice result);

    void onBatchScanResults(List<BleDevice> results);

    void onScanFailed(int errorCode);
}
