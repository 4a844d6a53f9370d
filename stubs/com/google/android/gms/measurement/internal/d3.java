// Stands for an analytics flag of value type T.
package com.google.android.gms.measurement.internal;

public final class d3<T> {
}
