/*
 * Checks that a_2 reads the default sign-in account from the "com.google.android.gms.signin"
 * preferences. The default id is stored under "defaultGoogleSignInAccount", and the account JSON
 * under "googleSignInAccount:" plus that id.
 */
package com.google.android.gms.auth.api.signin.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredSignInAccountTest {

    // a_2 is one instance per process, so the cases run in one test against one set of preferences.
    @Test
    public void defaultAccountIsReadBackAndNullWhenMissingOrBad() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
        a_2 store = a_2.a(context);

        // With no default id stored, b returns null.
        assertNull(store.b());
        prefs.edit().putString("defaultGoogleSignInAccount", "42").commit();
        // An id with no stored account entry still reads as null.
        assertNull(store.b());
        prefs.edit().putString("googleSignInAccount:42", "not json").commit();
        // An entry that is not valid JSON also reads as null instead of throwing.
        assertNull(store.b());

        // Once the entry holds valid account JSON, the same id resolves to an account whose id and
        // email come from that JSON.
        prefs.edit().putString("googleSignInAccount:42", "{\"id\":\"42\",\"email\":\"ann@example.com\","
                + "\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"o42\",\"grantedScopes\":[]}").commit();
        GoogleSignInAccount account = a_2.a(context).b();
        assertEquals("42", account.getId());
        assertEquals("ann@example.com", account.getEmail());
    }
}
