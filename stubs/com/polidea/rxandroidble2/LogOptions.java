// Stand-in for rxandroidble2's LogOptions: a real radio is not here and the stand-in logs nothing,
// so the options are accepted and dropped.
package com.polidea.rxandroidble2;

public class LogOptions {

    public static class Builder {

        public Builder setLogLevel(Integer logLevel) {
            return this;
        }

        public Builder setMacAddressLogSetting(int setting) {
            return this;
        }

        public Builder setUuidsLogSetting(int setting) {
            return this;
        }

        public Builder setShouldLogAttributeValues(boolean shouldLog) {
            return this;
        }

        public Builder setShouldLogScannedPeripherals(boolean shouldLog) {
            return this;
        }

        public LogOptions build() {
            return new LogOptions();
        }
    }
}
