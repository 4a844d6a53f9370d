package pelnoza.zreader.zblelib.Lib.HWIntegration;

import androidx.annotation.Keep;

/**
 * Whether a reader wants the reader PIN with the badge.
 */
@Keep
public enum Security_Type {
    NO_SECURITY,
    PIN_SECURITY
}
