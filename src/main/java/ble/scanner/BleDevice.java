package ble.scanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

/**
 * One advertisement seen by the scan: the advertiser, its signal and its record.
 */
public class BleDevice {
    private final ScanResult result;

    public BleDevice(ScanResult result) {
        this.result = result;
    }

    public BluetoothDevice getDevice() {
        return result.getDevice();
    }

    public int getRssi() {
        return result.getRssi();
    }

    public ScanRecord getScanRecord() {
        return result.getScanRecord();
    }
}
