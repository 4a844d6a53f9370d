// Stands for the analytics flag store; no flags are delivered here, so c() answers the flag's default.
package c.a.a.b.g.h;

public final class ha {
    public static long c() {
        return 0L;
    }
}
