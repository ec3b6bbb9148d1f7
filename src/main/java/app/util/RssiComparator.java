/*
 * Orders scanned devices strongest signal first.
 */
package app.util;

import ble.scanner.BleDevice;

import java.util.Comparator;

/**
 * 信号数值比较器 --rssi-Comparator
 */
public class RssiComparator implements Comparator<BleDevice> {
    @Override
    public int compare(BleDevice d1, BleDevice d2) {
        // The swapped arguments put -40 before -70.
        return Integer.compare(d2.getRssi(), d1.getRssi());
    }
}
