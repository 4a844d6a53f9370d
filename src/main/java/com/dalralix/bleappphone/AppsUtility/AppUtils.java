package com.dalralix.bleappphone.AppsUtility;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.Keep;

import com.dalralix.bleappphone.MainActivity;

import java.util.UUID;

/**
 * Static helpers for device features, connectivity and the Entro12 registration.
 */
@Keep
public class AppUtils {

    public static boolean hasFeature(Context context, String feature)
    {
        return context.getPackageManager().hasSystemFeature(feature);
    }

    /**
     * Asks the connectivity service of MainActivity's context for a connected network.
     */
    public static boolean isConnectionAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The Entro12 server can be reached only over a connection.
     */
    public static boolean isEntroAvailable()
    {
        return isConnectionAvailable();
    }

    public static String getOsVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static boolean isValidEmail(CharSequence target)
    {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * The Entro token identifies this installation in every Entro12 request. It is made once and
     * kept.
     */
    public static void prepareRegistration(Activity activity)
    {
        if (PreferencesUtilities.getTokenEntro().length() == 0)
            PreferencesUtilities.saveTokenEntro(UUID.randomUUID().toString());
    }
}
