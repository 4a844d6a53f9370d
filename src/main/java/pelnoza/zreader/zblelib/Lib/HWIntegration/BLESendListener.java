package pelnoza.zreader.zblelib.Lib.HWIntegration;

import androidx.annotation.Keep;

/**
 * Callbacks for the steps of a badge send.
 */
@Keep
public interface BLESendListener {

    void onNewActionInSend(SendAction action);

    void onSendBadgeCompleted();

    void onBLEReaderDisconnected();
}
