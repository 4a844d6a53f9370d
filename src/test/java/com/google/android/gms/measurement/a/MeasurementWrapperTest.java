/*
 * Checks a_2 built over an anonymous i0. The overrides record the arguments of u and y before
 * passing them to super, so the test can see which calls reach the implementation and in what
 * order.
 */
package com.google.android.gms.measurement.a;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import c.a.a.b.g.h.i0;

import com.google.android.gms.measurement.internal.x5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasurementWrapperTest {

    @Test
    public void eachCallReachesTheImplementation() {
        List<Object> kept = new ArrayList<>();
        a_2 sdk = new a_2(new i0() {
            // Each override appends its argument to kept and then delegates to super, so the
            // normal behaviour is kept.
            @Override public void u(x5 listener) { kept.add(listener); super.u(listener); }
            @Override public void y(Bundle bundle) { kept.add(bundle); super.y(bundle); }
        });

        Bundle property = new Bundle();
        sdk.a("app", "level", property);
        assertEquals(Collections.singletonList(property), sdk.b("app", "level"));

        sdk.h("app", "tier", "gold");
        // The lookup with the "ti" argument is expected to return the "tier" entry set just
        // before.
        assertEquals(Collections.singletonMap("tier", "gold"), sdk.d("app", "ti", false));

        sdk.e("app", "open", new Bundle());
        sdk.i(false);
        sdk.e("app", "open", new Bundle());
        // Of the two "open" events logged around the i(false) call, the count is expected to be
        // exactly one.
        assertEquals(1, sdk.c("open"));

        a_2.a_3 listener = new a_2.a_3() { };
        Bundle stored = new Bundle();
        sdk.f(listener);
        sdk.g(stored);
        // kept must hold the listener and then the bundle, in the order they were passed.
        assertEquals(Arrays.asList(listener, stored), kept);
    }
}
