/*
 * Stateless b3 singleton whose a() returns the result of the static ha.c() call.
 */
package com.google.android.gms.measurement.internal;

final class l1 implements b3 {
    /**
     * The private constructor makes this field the only instance.
     */
    static final b3 a = new l1();

    private l1() {
    }

    @Override // com.google.android.gms.measurement.internal.b3
    public final Object a() {
        d3<Long> flag = f3.b;
        return c.a.a.b.g.h.ha.c();
    }
}
