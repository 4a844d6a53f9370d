package pelnoza.zreader.zblelib.Lib.HWIntegration;

import androidx.annotation.Keep;

/**
 * The steps of a badge send, as reported to BLESendListener.onNewActionInSend.
 */
@Keep
public enum SendAction {
    CONNECTING,
    CONNECTED,
    SERVICES_DISCOVERED,
    BADGE_WRITTEN,
    SEND_FAILED,
    DISCONNECTED
}
