// Stands for the analytics flag-value source: a() answers the value.
package com.google.android.gms.measurement.internal;

public interface b3 {
    Object a();
}
