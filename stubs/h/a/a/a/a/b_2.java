// Stands for an unidentified third-party initializer that MainActivity starts with its Context; it does nothing.
package h.a.a.a.a;

import android.content.Context;

public final class b_2 {
    public static void i(Context context) {
    }
}
