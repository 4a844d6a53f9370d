/*
 * Wraps the app's default SharedPreferences in static getters and setters, each tied to one key
 * and a fixed default, plus per-reader keys built from a MAC string. Every method reads the static
 * mContext, which only the constructor sets, so an instance must have been constructed before any
 * getter or setter runs; AEScreenOnOffService and AdvertiseService do this in their lifecycle
 * methods. Most getters return the stored value or its default, and setters write one key and call
 * apply(). The badge code works differently: Badge holds it, and the getter first moves any code
 * still left under the old preference key into Badge.
 */
package com.dalralix.bleappphone.AppsUtility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;

import androidx.annotation.Keep;

import com.dalralix.bleappphone.Background.AdvMode;
import com.dalralix.bleappphone.Graphics.WelcomeActivity;

import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Mode;
import pelnoza.zreader.zblelib.Lib.Stamp.Badge;

@Keep
public class PreferencesUtilities {

    /**
     * Shared by every static method, and each constructor call replaces it, so the context passed
     * last is the one used. Being static, it outlives the component that passed it.
     */
    private static Context mContext;


    /**
     * Only sets the shared static context; the instance holds nothing of its own, and the callers
     * shown discard it.
     */
    public PreferencesUtilities(Context appContext)
    {
        mContext = appContext;
    }

    // GETTER
    /*** get parameters preferences from files preferences!!! */

    /***
     * Get oldBadgeCode
     */
    public static String getoldBadgeCode()
    {
        // An empty string means no code is left under the old key; a non-empty one is moved into
        // Badge below.
        String ret = PreferenceManager.getDefaultSharedPreferences(mContext).getString("oldBadgeCode", "");
        if(ret.length()>0) {
            // The old key is cleared before the code is handed to Badge, so later calls take the
            // else branch and read the code back from Badge.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            editor.putString("oldBadgeCode", "");
            editor.apply();
            Badge.SetOldBadgeCode(ret, mContext);
            WelcomeActivity.logEvent("Entro_And_Entro12_Error", "E12 Badge saved from old");
        }else {
            String crypted = Badge.GetOldBadgeCode(mContext);
            // Codes shorter than 16 characters are only logged, by length. They are still returned
            // unchanged.
            if(crypted != null && crypted.length() < 16)
                WelcomeActivity.logEvent("Entro_And_Entro12_Error", "E12 Badge crypted error: "+crypted.length());
            else if(crypted == null)
                WelcomeActivity.logEvent("Entro_And_Entro12_Error", "E12 Badge crypted null");
            // ret becomes Badge's value, which can be null, so this getter can return null even
            // though the preference default is "".
            ret = crypted;
        }

        return ret;
    }

    /***
     * Get shake sensibility
     */
    public static int getSensibilityValue()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        // The value is stored as text and parsed here, so a non-numeric value makes parseInt throw
        // NumberFormatException; the default is 8.
        return Integer.parseInt(prefs.getString("shake_sense", "8"));
    }

    /***
     * Get vibration "enabled or not"
     */
    public static boolean getVibrationEnabled()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("notifications_badge_vibrate", false);
    }

    /***
     * Get ringtone notification
     */
    public static String getRingtone()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("notifications_badge_ringtone", "DEFAULT_SOUND");
    }

    /***
     * Get bckgMode notification
     */
    public static String getBckgnMode()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        // Returned as text; AEScreenOnOffService compares it with "0" to "3", and "0", the
        // default, makes it skip all screen-driven scanning.
        return prefs.getString("bckg_mode", "0");
    }

    /***
     * Get if distance bar enabled
     */
    public static boolean getDistanceBarEnabled()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("distanceBar", true);
    }

    /***
     * Get if mac visible on scanner list
     */
    public static boolean getMacVisible()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("bleMacVisibile", true);
    }

    /***
     * Get max distance
     */
    public static int getMaxDistanceReader()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        // Parsed from text in the same way as shake_sense, with default 110.
        return Integer.parseInt(prefs.getString("distanceList", "110"));
    }

    /***
     * Get notification enabled or not
     */
    public static boolean getNotificationEnabled()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("notifications_badge_sended", true);
    }

    /***
     * Get screen if is on auto open this screen, (Zblue - Zentro)
     */
    public static boolean getReadAtStart()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("readAtStart", false);
    }

    /***
     * Get menu reduced from your preferences
     */
    public static boolean getReducedMenuEnabled()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("menuReduced", false);
    }

    /***
     * Get Adv Mode from your preferences
     */
    public static AdvMode getAdvMode()
    {
        // Only a boolean is stored, so only DISABLED or ON_APP_START can come back. setAdvMode
        // writes true for every mode except DISABLED, so any such mode reads back as ON_APP_START.
        AdvMode ret = AdvMode.DISABLED;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        if(prefs.getBoolean("adv_mode2", false))
            ret = AdvMode.ON_APP_START;

        return ret;
    }

    /***
     * Get ble advertisement check before sending it
     */
    public static boolean getRestartBTAdv()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("restartbtadv", false);
    }

    /***
     * Get if close after reading
     */
    public static boolean getCloseAfterRead()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("closeAfterReading", false);
    }

    /***
     * Get if first operzione is read only favourite
     */
    public static boolean getReadOnlyFavourite()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("readonlyfavor", false);
    }

    /***
     * Get shake detector from preferences
     */
    public static boolean getShakeDetector()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("shakeDetector", false);
    }

    /***
     * Get if send anonimous data
     */
    public static boolean getSendAnonimousData()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("anonimousDataSend", true);
    }

    /***
     * Get icon mode direction
     */
    public static String getDirectionMode()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("icon_mode", "2");
    }

    /***
     * Get icon mode direction icon enabled
     */
    public static boolean getDirectionIconEnabled()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("showDirectionIcon", true);
    }

    /***
     * Get if direction inverted
     */
    public static boolean getDirectionInverted()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("dirInverted", false);
    }

    /***
     * Get bluetooth scan in background + scan method type
     */
    public static boolean getBackgroundScan()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("bckgScan", true);
    }
    /**
     * Defaults to true, like bckgScan; setLegacyScan writes the same key.
     */
    public static boolean getLegacyScan()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("legacyScan", true);
    }

    /***
     * Get  debug mode in bckg scan
     */
    public static boolean getDebugMode()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        // Gates the debug toasts and the debug notification text in the background services.
        return prefs.getBoolean("debugMode", false);
    }

    /***
     * Get if reader is preferred
     */
    public static boolean getReaderPreferred(String readerMac)
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        // Per-reader key: MAC "00:11:22:33:44:55" reads key "00:11:22:33:44:55preferred".
        return prefs.getBoolean(readerMac + "preferred", false);
    }

    /***
     * Get version first lunch for tutorial
     */
    public static int getVersionLaunch()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        // 0 until setVersionLaunchTutorial has stored a version under the same key.
        return prefs.getInt("firstopen", 0);
    }

    /***
     * Get dark mode
     */
    public static String getDarkMode()
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        // The default is that name as literal text, not the value of the AppCompatDelegate
        // constant.
        return prefs.getString("dark_mode", "AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM");
    }

    public static Dir_Mode getOldReaderDirection(String mac) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        // The key is mac + "dir". The default is DIR_NOT_SET's own text, so a reader with no saved
        // direction goes through the same fromString call as a saved one.
        return Dir_Mode.fromString(prefs.getString( mac + "dir", Dir_Mode.DIR_NOT_SET.toString()));
    }
    /**
     * The name is stored under the bare MAC, beside that reader's MAC + "preferred" and MAC +
     * "dir" keys, so one reader uses three separate keys.
     */
    public static String getReaderName(String defaultName, String readerMac) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);

        // readerMac is the preference key and defaultName is the fallback. An empty saved name
        // also falls back to defaultName, for example "" gives defaultName.
        return (prefs.getString(readerMac, defaultName) != null && prefs.getString(readerMac, defaultName).length() > 0)?prefs.getString(readerMac, defaultName):defaultName;
    }

    /**
     * The surname, email and token getters default to "", so an empty result means nothing
     * non-empty has been saved.
     */
    public static String getSurnameEntro() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);

        return  prefs.getString("entroSurname", "");
    }
    public static String getEmailEntro() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);

        return  prefs.getString("entroEmail", "");
    }
    public static boolean getEnabledEntro() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);

        return  prefs.getBoolean("EntroEnabledValue", false);//inizialmente false
    }
    public static boolean getLastNotificationSendForEntro12() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);

        return  prefs.getBoolean("EntroEnabledLastNotify", false);
    }
    public static String getTokenEntro() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(mContext);

        return  prefs.getString("entroToken", "");
    }

    // SETTER

    /***
     * Save launched version for tutorial
     */
    public static void setVersionLaunchTutorial(int numVers)
    {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right afterwards already sees the new value.
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putInt("firstopen", numVers);
        editor.apply();
    }

    public static void setReaderPreferred(boolean preferred, String readerMac)
    {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        // Must build the key exactly as getReaderPreferred does, readerMac + "preferred".
        editor.putBoolean(readerMac + "preferred", preferred);
        editor.apply();
    }

    public static void saveoldBadgeCode(String badgeCode)
    {
        // Writes straight to Badge, not to the old preference key that getoldBadgeCode migrates
        // from.
        Badge.SetOldBadgeCode(badgeCode, mContext);
    }

    public static void setDirectionInverted(boolean value)
    {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        editor.putBoolean("dirInverted", value);
        editor.apply();
    }


    public static void setAdvMode(AdvMode advMode)
    {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        // Every mode other than DISABLED becomes true; getAdvMode shows how it reads back.
        editor.putBoolean("adv_mode2", advMode != AdvMode.DISABLED);
        editor.apply();
    }

    public static void setLegacyScan(boolean value)
    {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        editor.putBoolean("legacyScan", value);
        editor.apply();
    }

    public static void setSendAnonimousData(boolean value)
    {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        editor.putBoolean("anonimousDataSend", value);
        editor.apply();
    }

    public static void setOldReaderDirection(Dir_Mode direction, String mac) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        // The stored text must be what Dir_Mode.fromString reads back. A null direction throws
        // NullPointerException.
        editor.putString(mac + "dir", direction.toString());
        editor.apply();
    }
    public static void setReaderName(Editable name, String readerMac) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        // String.valueOf turns a null Editable into the text "null", which getReaderName then
        // returns as a non-empty name.
        editor.putString(readerMac, String.valueOf(name));
        editor.apply();
    }
    public static void saveSurnameEntro(String sName) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        // Passing null to putString removes the key, so a null surname, email or token makes the
        // matching getter return "".
        editor.putString("entroSurname", sName);
        editor.apply();
    }
    public static void saveEmailEntro(String email) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        editor.putString("entroEmail", email);
        editor.apply();
    }

    public static void saveEnabledEntro(boolean enabledEntro) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        editor.putBoolean("EntroEnabledValue", enabledEntro);
        editor.apply();
    }
    public static void setLastNotificationSendForEntro12(Boolean sended) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        // A null Boolean is unboxed here and throws NullPointerException.
        editor.putBoolean("EntroEnabledLastNotify", sended);
        editor.apply();
    }

    public static void saveTokenEntro(String token) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        editor.putString("entroToken", token);
        editor.apply();
    }
}
