// Stands for the SDK's androidx.annotation.RecentlyNonNull (only in android.jar): marks a value as never null.
package androidx.annotation;

public @interface RecentlyNonNull {
}
