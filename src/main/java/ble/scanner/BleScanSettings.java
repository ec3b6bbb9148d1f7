/*
 * Immutable scan options, filled in through the Builder and read field by field by BleScanner in
 * the same package. A report delay above zero asks for batches. If hardware batching is allowed
 * and the adapter supports offloaded batching, the controller batches the results. Otherwise
 * BleScanner collects them itself over that delay.
 */
package ble.scanner;

import android.bluetooth.le.ScanSettings;

/**
 * How to scan: the framework's scan mode, callback type and report delay, and whether the
 * controller may batch the results itself.
 */
public class BleScanSettings {
    final int scanMode;
    final int callbackType;
    final long reportDelay;
    final boolean useHardwareBatching;

    private BleScanSettings(Builder builder) {
        scanMode = builder.scanMode;
        callbackType = builder.callbackType;
        reportDelay = builder.reportDelay;
        useHardwareBatching = builder.useHardwareBatching;
    }

    public static class Builder {
        /**
         * Defaults: a low-power scan, every match reported and no delay, so results go on one at a
         * time unless setReportDelay gets a positive value.
         */
        private int scanMode = ScanSettings.SCAN_MODE_LOW_POWER;
        private int callbackType = ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
        private long reportDelay = 0;
        private boolean useHardwareBatching = true;

        public Builder setScanMode(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Builder setCallbackType(int callbackType) {
            this.callbackType = callbackType;
            return this;
        }

        public Builder setReportDelay(long reportDelay) {
            this.reportDelay = reportDelay;
            return this;
        }

        public Builder setUseHardwareBatching(boolean useHardwareBatching) {
            this.useHardwareBatching = useHardwareBatching;
            return this;
        }

        public BleScanSettings build() {
            return new BleScanSettings(this);
        }
    }
}
