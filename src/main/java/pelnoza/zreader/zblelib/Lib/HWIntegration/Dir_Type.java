package pelnoza.zreader.zblelib.Lib.HWIntegration;

import androidx.annotation.Keep;

/**
 * The direction a badge is sent with: entering or leaving.
 */
@Keep
public enum Dir_Type {
    DIR_IN,
    DIR_OUT
}
