// Stand-in for rxandroidble2's ScanSettings: a real radio is not here; the device stand-in is heard
// the same way whatever the settings, so they are accepted and dropped.
package com.polidea.rxandroidble2.scan;

public class ScanSettings {

    public static final int SCAN_MODE_LOW_POWER = 0;
    public static final int CALLBACK_TYPE_ALL_MATCHES = 1;

    public static class Builder {

        public Builder setScanMode(int scanMode) {
            return this;
        }

        public Builder setCallbackType(int callbackType) {
            return this;
        }

        public ScanSettings build() {
            return new ScanSettings();
        }
    }
}
