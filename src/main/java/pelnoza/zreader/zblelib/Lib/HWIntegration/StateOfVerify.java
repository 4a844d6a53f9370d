package pelnoza.zreader.zblelib.Lib.HWIntegration;

import androidx.annotation.Keep;

/**
 * The result of a reader verification: which parts of the reader's answer (the echoed random, the
 * keyed hash, the reader's MAC) were wrong.
 */
@Keep
public enum StateOfVerify {
    NO_VERIFY_IN_PROGRESS,
    VERIFY_OK,
    VERIFY_ERROR_RANDOM,
    VERIFY_ERROR_HASH,
    VERIFY_ERROR_MAC,
    VERIFY_ERROR_RANDOM_AND_HASH,
    VERIFY_ERROR_HASH_AND_MAC,
    VERIFY_ERROR_RANDOM_AND_HASH_AND_MAC,
    VERIFY_INTERRUPTED
}
