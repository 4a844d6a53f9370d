package pelnoza.zreader.zblelib.Lib.HWIntegration;

import androidx.annotation.Keep;

/**
 * Told when advertising is to be restarted and of each advertising status code (0 = started).
 */
@Keep
public interface AdvertisingStatusListener {

    void onNotify();

    void onStatusChanged(int status);
}
