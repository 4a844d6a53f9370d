package pelnoza.zreader.zblelib.Lib.HWIntegration;

import androidx.annotation.Keep;

/**
 * The steps of a reader verification, as reported to BLEBeaconListener.onNewActionInVerify.
 */
@Keep
public enum StateOfRdrVerify {
    CONNECTING,
    CONNECTED,
    CHALLENGE_SENT,
    ANSWER_RECEIVED,
    DISCONNECTED
}
