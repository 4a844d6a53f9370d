// Stands for the analytics flag list; b is the flag that l1 answers.
package com.google.android.gms.measurement.internal;

public final class f3 {
    public static final d3<Long> b = new d3<>();
}
