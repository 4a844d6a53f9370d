/*
 * Forwards each call unchanged to the i0 instance passed to the constructor and keeps no other
 * state. Return values come straight back from it. The nested interface a_3 gives listeners
 * registered through f() their type.
 */
package com.google.android.gms.measurement.a;

import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import c.a.a.b.g.h.i0;

import com.google.android.gms.measurement.internal.x5;

import java.util.List;
import java.util.Map;

public class a_2 {
    private final i0 impl;

    public a_2(i0 impl) {
        this.impl = impl;
    }

    public void a(@RecentlyNonNull String scope, String name, Bundle extras) {
        this.impl.z(scope, name, extras);
    }

    @RecentlyNonNull
    public List<Bundle> b(String scope, String name) {
        return this.impl.A(scope, name);
    }

    public int c(@RecentlyNonNull String name) {
        return this.impl.d(name);
    }

    @RecentlyNonNull
    public Map<String, Object> d(String scope, String name, boolean flag) {
        return this.impl.b(scope, name, flag);
    }

    public void e(@RecentlyNonNull String scope, @RecentlyNonNull String name, @RecentlyNonNull Bundle extras) {
        this.impl.w(scope, name, extras);
    }

    public void f(@RecentlyNonNull a_3 listener) {
        this.impl.u(listener);
    }

    public void g(@RecentlyNonNull Bundle bundle) {
        this.impl.y(bundle);
    }

    public void h(@RecentlyNonNull String scope, @RecentlyNonNull String name, @RecentlyNonNull Object value) {
        // The fourth argument is always passed as true, so callers of h() cannot choose it.
        this.impl.x(scope, name, value, true);
    }

    public final void i(boolean flag) {
        this.impl.e(flag);
    }

    /**
     * Adds no members of its own; it only gives the listener passed to f() its type.
     */
    public interface a_3 extends x5 {
    }
}
