/*
 * Callback interface with two methods, receiving a StateOfRdrVerify update and a StateOfVerify
 * result.
 */
package pelnoza.zreader.zblelib.Lib.HWIntegration;

import androidx.annotation.Keep;

@Keep
public interface BLEBeaconListener {

    void onNewActionInVerify(StateOfRdrVerify state);

    void onVerifyResult(StateOfVerify verifyStateResult);
}
