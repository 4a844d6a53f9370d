package pelnoza.zreader.zblelib.Lib.HWIntegration;

import androidx.annotation.Keep;

/**
 * The direction a reader works in. The order follows the radio buttons of the old-reader dialog,
 * and the ordinal is what a reader advertises.
 */
@Keep
public enum Dir_Mode {
    DIR_ENTRY_FROM_RIGHT,
    DIR_EXIT_FROM_RIGHT,
    DIR_ENTRY,
    DIR_EXIT,
    DIR_ENTRY_OR_EXIT,
    DIR_NOT_SET;

    /**
     * Reads back what toString wrote; anything else is DIR_NOT_SET.
     */
    public static Dir_Mode fromString(String text) {
        for (Dir_Mode mode : values())
            if (mode.toString().equals(text))
                return mode;
        return DIR_NOT_SET;
    }
}
