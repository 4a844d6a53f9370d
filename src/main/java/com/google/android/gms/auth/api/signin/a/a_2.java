/*
 * Reads the default signed-in Google account back from private shared preferences. a(context)
 * lazily creates a single process-wide instance under a static lock, bound to the application
 * context. b() first reads the stored default account id, then the JSON stored under
 * "googleSignInAccount:<id>", and parses it. Each preference read holds the instance lock.
 */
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

public class a_2 {
    /**
     * Guards the null check and the assignment in a(), so concurrent first callers all get the
     * same instance.
     */
    private static final Lock sLk = new ReentrantLock();

    @GuardedBy("sLk")
    private static a_2 sSingleton;

    private final Lock mLk = new ReentrantLock();

    @GuardedBy("mLk")
    private final SharedPreferences mPrefs;

    private a_2(Context context) {
        mPrefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static a_2 a(Context context) {
        Preconditions.checkNotNull(context);
        sLk.lock();
        try {
            if (sSingleton == null) {
                // Using the application context keeps the long-lived singleton from holding on to
                // a caller's Activity.
                sSingleton = new a_2(context.getApplicationContext());
            }
            return sSingleton;
        } finally {
            sLk.unlock();
        }
    }

    private static String storageKey(String prefix, String name) {
        // String.valueOf turns a null part into "null", so the exact capacity is computed without
        // an exception; "googleSignInAccount" (19) plus ":" (1) plus "42" (2) gives 22.
        StringBuilder sb = new StringBuilder(String.valueOf(prefix).length() + 1 + String.valueOf(name).length());
        sb.append(prefix);
        sb.append(":");
        sb.append(name);
        return sb.toString();
    }

    @Nullable
    private final GoogleSignInAccount getGoogleSignInAccount(String accountId) {
        // Catches both a missing default id (null) and an empty one before any key is built.
        if (TextUtils.isEmpty(accountId)) {
            return null;
        }
        String json = getFromStore(storageKey("googleSignInAccount", accountId));
        if (json != null) {
            try {
                return GoogleSignInAccount.zaa(json);
            } catch (JSONException e) {
                // Malformed stored JSON is reported as no account rather than as an exception.
                return null;
            }
        } else {
            return null;
        }
    }

    @Nullable
    private final String getFromStore(String key) {
        this.mLk.lock();
        try {
            return this.mPrefs.getString(key, null);
        } finally {
            this.mLk.unlock();
        }
    }

    @Nullable
    public GoogleSignInAccount b() {
        // The value read under the default key is itself the account id that the second lookup
        // uses to build its key.
        return getGoogleSignInAccount(getFromStore("defaultGoogleSignInAccount"));
    }
}
