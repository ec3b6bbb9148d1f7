package ble.scanner;

import android.bluetooth.le.ScanFilter;

/**
 * Narrows a scan to the advertisers that the framework filter matches.
 */
public class BleFilter {
    final ScanFilter scanFilter;

    public BleFilter(ScanFilter scanFilter) {
        this.scanFilter = scanFilter;
    }
}
