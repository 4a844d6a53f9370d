// Stands for the analytics event listener type that the measurement wrapper's listener extends.
package com.google.android.gms.measurement.internal;

public interface x5 {
}
