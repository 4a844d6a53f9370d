/*
 * Names three advertising modes; StopAdvReceiver stores DISABLED through
 * PreferencesUtilities.setAdvMode.
 */
package com.dalralix.bleappphone.Background;

public enum AdvMode {
    DISABLED,
    ON_PHONE_START,
    ON_APP_START
}
