package com.google.android.gms.auth.api.signin.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

/**
 * One instance per process, reading the stored default sign-in account from the
 * "com.google.android.gms.signin" preferences.
 */
public class a_2 {
    private static final Lock c = new ReentrantLock();

    @GuardedBy("sLk")
    private static a_2 d;

    private final Lock a = new ReentrantLock();

    @GuardedBy("mLk")
    private final SharedPreferences b;

    private a_2(Context context) {
        b = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * Creation happens under the static lock, so concurrent first calls share one instance; the
     * application context is kept so a passed Activity is not retained.
     */
    public static a_2 a(Context context) {
        Preconditions.checkNotNull(context);
        Lock lock = c;
        lock.lock();
        try {
            if (d == null) {
                d = new a_2(context.getApplicationContext());
            }
            return d;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds "prefix:name", e.g. ("googleSignInAccount", "42") gives "googleSignInAccount:42"; a
     * null part appears as "null".
     */
    private static String c(String prefix, String name) {
        StringBuilder sb = new StringBuilder(String.valueOf(prefix).length() + 1 + String.valueOf(name).length());
        sb.append(prefix);
        sb.append(":");
        sb.append(name);
        return sb.toString();
    }

    /**
     * Null for an empty or null id, a missing entry, or JSON that fails to parse.
     */
    @Nullable
    private final GoogleSignInAccount d(String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            return null;
        }
        String string = e(c("googleSignInAccount", accountId));
        if (string != null) {
            try {
                return GoogleSignInAccount.zaa(string);
            } catch (JSONException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Reads under the instance lock; null when the key is absent.
     */
    @Nullable
    private final String e(String key) {
        this.a.lock();
        try {
            return this.b.getString(key, null);
        } finally {
            this.a.unlock();
        }
    }

    /**
     * Two lookups: the default key holds an account id, which then selects that account's stored
     * JSON.
     */
    @Nullable
    public GoogleSignInAccount b() {
        return d(e("defaultGoogleSignInAccount"));
    }
}
