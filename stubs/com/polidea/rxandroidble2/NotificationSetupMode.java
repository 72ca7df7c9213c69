// Stand-in for rxandroidble2's NotificationSetupMode: a real radio is not here; the device
// stand-in starts notifying as soon as a subscription is set up.
package com.polidea.rxandroidble2;

public enum NotificationSetupMode {
    QUICK_SETUP
}
