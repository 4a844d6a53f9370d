/*
 * The three levels of LE advertising support that checkAndInitLeAdvCompatibility reports, from
 * none to multiple sets.
 */
package pelnoza.zreader.zblelib.Lib.HWIntegration;

import androidx.annotation.Keep;

@Keep
public enum AdvLeSupport{
    NO_SUPPORT,
    LE_ADV_SUPPORT,
    LE_MULTIPLE_ADV_SUPPORT
}
