/*
 * Builds and keeps a badge code for the device. The constructor reads a custom code stored
 * encrypted in shared preferences, and uses the hardware identifier from DeviceManager when no
 * code is stored or decryption fails. The context and the resulting badge are static, so every
 * instance and the static helpers share the values from the last construction. The setter methods
 * encrypt, Base64-encode and save codes, which take effect only when a later constructor reads
 * them. getCodeStringOfBadge returns the current badge, plain or encrypted, and a separate
 * preference holds an older code.
 */
package pelnoza.zreader.zblelib.Lib.Stamp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.Keep;

import security.crypto.aes.cipher.util.CryptoHelper;
import pelnoza.zreader.zblelib.Lib.AppsUtility.ErrorInfo;
import pelnoza.zreader.zblelib.Lib.HWIntegration.DeviceManager;

@Keep
public class Badge {
    /**
     * Returned by getCodeStringOfBadge when encrypting the badge throws, and exposed through
     * getEmptyBadgeDefine.
     */
    private static final String EMPTY_BADGE = "0000000000000000";
    private static Context mContext = null;
    private static StringBadgeInfo badge = null;
    private static final String oldCodePrefNameCrypto = "oldCodeSavedCrypto";
    /**
     * Stored value meaning no custom code is saved; resetEntro12Code writes it and the constructor
     * compares against it.
     */
    private static final String customCodePrefDefault = "pippo";
    /**
     * Serves as both the preferences file name and the key inside it; SetCustomCode and
     * SetEntro12Code write the same entry, so each overwrites the other.
     */
    private static final String customCodePrefNameCrypto = "customCodeSavedCrypto";
    public Badge(Context context, ErrorInfo errorInfo)  {
        // Constructs a second object rather than delegating; because the fields it sets are
        // static, that object's work still updates the shared context and badge seen through this
        // one.
        new Badge(context, errorInfo, null);
    }

    public Badge(Context context, ErrorInfo errorInfo, String value) {
        String code = null;

        mContext = context;

        DeviceManager deviceManager = new DeviceManager(context,errorInfo);
        String savedCode            = mContext.getSharedPreferences(customCodePrefNameCrypto, Context.MODE_PRIVATE)
                .getString(customCodePrefNameCrypto, customCodePrefDefault);
        // compareTo returns 0 only for an equal string, so any other stored value is treated as
        // Base64 ciphertext.
        if (savedCode.compareTo(customCodePrefDefault) == 0){
            // No custom code stored: use the hardware identifier
            code = deviceManager.GetHWUID().getValue();
        }else{
            try {
                byte[] encrypted      = Base64.decode(savedCode, Base64.NO_WRAP);
                byte[] keyBytes       = CryptoHelper.getCustomCodeKey();
                byte[] ivBytes        = CryptoHelper.getIv();
                // If decoding or decryption throws, the hardware identifier is used instead.
                byte[] decryptedCode  = CryptoHelper.decrypt(mContext, encrypted, keyBytes, ivBytes);
                code = new String(decryptedCode);
            } catch (Exception e) {
                e.printStackTrace();
                code = deviceManager.GetHWUID().getValue();
            }
        }

        // Only an empty code reports an error; a null hardware identifier still becomes a badge
        // holding null.
        if ( (
                (code != null) &&
                code.isEmpty()
             )
        ){
            if (errorInfo != null) {
                ErrorInfo.addError(ErrorInfo.ErrorKind.ImeiNotAvailable);
            }
        } else {
            // Replaces the shared badge for every instance and for the static helpers.
            badge = new StringBadgeInfo(code);
        }
    }

    public BadgeInfo GetBadgeInfo() {
        return badge;
    }

    public void SetBadgeInfo(StringBadgeInfo badge) {
        Badge.badge = badge;
    }

    /**
     * Encryption uses the context saved by the last constructor, while the argument is used only
     * for the preferences. Codes of any length other than 16 return false without writing, and a
     * null oldCode throws NullPointerException.
     */
    public static boolean SetOldBadgeCode(String oldCode, Context context)  {
        boolean result =false;
        if (context == null) return result;
        if (oldCode.length() == 16) {
            try {
                byte[] codeByte         = oldCode.getBytes();
                byte[] keyBytes         = CryptoHelper.getOldCodeKey();
                byte[] ivBytes          = CryptoHelper.getIv();
                byte[] encrypted        = CryptoHelper.encrypt(mContext, codeByte, keyBytes, ivBytes);
                String encryptedCodeStr = Base64.encodeToString(encrypted, Base64.NO_WRAP);
                SharedPreferences.Editor mEditor = context.getSharedPreferences(oldCodePrefNameCrypto, Context.MODE_PRIVATE).edit();
                mEditor.putString(oldCodePrefNameCrypto, encryptedCodeStr);
                // commit writes synchronously; the true result depends only on no exception being
                // thrown, not on commit's return value.
                mEditor.commit();
            } catch (Exception e){
                e.printStackTrace();
                return result;
            }
            // True for a 16-character code once it is saved.
            result=true;
        }
        return result;
    }
    /**
     * With nothing saved, the empty default string is decoded and decrypted; whenever either step
     * throws, the empty string is returned.
     */
    public static String GetOldBadgeCode(Context context)  {
        SharedPreferences prefs = context.getSharedPreferences(oldCodePrefNameCrypto, Context.MODE_PRIVATE);
        String encryptedCodeStr = prefs.getString(oldCodePrefNameCrypto, "");
        String oldCode = "";
        try {
            byte[] keyBytes               = CryptoHelper.getOldCodeKey();
            byte[] ivBytes                = CryptoHelper.getIv();
            byte[] encrypted = Base64.decode(encryptedCodeStr, Base64.NO_WRAP);
            byte[] decrypted = CryptoHelper.decrypt(mContext, encrypted, keyBytes, ivBytes);
            oldCode          = new String(decrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oldCode;
    }

    /**
     * Uses the badge key, separate from the custom and old code keys. If no badge exists, the
     * encrypted path catches the NullPointerException and returns EMPTY_BADGE, while the plain
     * path lets it propagate.
     */
    public static String getCodeStringOfBadge(boolean bEncrypt) {
        String toSend = EMPTY_BADGE;
        if (bEncrypt == true) {
            try {
                byte[] codeBytes= Badge.badge.GetCode().getBytes();
                byte[] keyBytes         = CryptoHelper.getBadgeKey();
                byte[] ivBytes          = CryptoHelper.getIv();
                byte[] encrypted        = CryptoHelper.encrypt(mContext, codeBytes, keyBytes, ivBytes);
                toSend                  = Base64.encodeToString(encrypted, Base64.NO_WRAP);
                return toSend;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            toSend =Badge.badge.GetCode();
        }
        return toSend;
    }

    /**
     * Builds a code from the source digit, the vendor string and the custom code left-padded with
     * zeros to 11 characters. For example, IdCustom, IdBorsetti and "ABC" give "9" + "0001" +
     * "00000000ABC", 16 characters. Empty or over-length codes return false without writing, and a
     * saved code changes the badge only at the next construction.
     */
    public boolean SetCustomCode(CodeVendor codeVendor, String customCode, Context context, int maxCodeSize, CodeSource codeSource)  {
        boolean result = false;
        if (context == null) return result;
        String prefix = String.valueOf(codeSource)+String.valueOf(codeVendor);
        String newCode = "";

        if (customCode.length() > 0) {
            if (customCode.length() <= maxCodeSize) {
                // replace also turns any space inside customCode into 0, and a code longer than 11
                // characters is kept whole, so the result then exceeds 16 characters.
                newCode = prefix+String.format("%11s", customCode).replace(" ", "0");
            } else {
                return result;
            }
        } else {
            return result;
        }
        try {
            byte[] codeByte         = newCode.getBytes();
            byte[] keyBytes         = CryptoHelper.getCustomCodeKey();
            byte[] ivBytes          = CryptoHelper.getIv();
            byte[] encrypted        = CryptoHelper.encrypt(mContext, codeByte, keyBytes, ivBytes);
            String encryptedCodeStr = Base64.encodeToString(encrypted, Base64.NO_WRAP);
            SharedPreferences.Editor mEditor = context.getSharedPreferences(customCodePrefNameCrypto, Context.MODE_PRIVATE).edit();
            mEditor.putString(customCodePrefNameCrypto, encryptedCodeStr);
            mEditor.commit();
        } catch (Exception e){
            e.printStackTrace();
            return result;
        }

        // True once the code passes the length checks and is saved.
        result = true;
        return result;
    }

    /**
     * Saves a ready-made 16-character code under the custom-code entry with no prefix or padding,
     * replacing any code stored by SetCustomCode.
     */
    public boolean SetEntro12Code(String newEntro12Code, Context context) {
        boolean result = false;
        if (context == null) return result;
        if (newEntro12Code.length() == 16){
                try {
                    byte[] codeByte         = newEntro12Code.getBytes();
                    byte[] keyBytes         = CryptoHelper.getCustomCodeKey();
                    byte[] ivBytes          = CryptoHelper.getIv();
                    byte[] encrypted        = CryptoHelper.encrypt(mContext, codeByte, keyBytes, ivBytes);
                    String encryptedCodeStr = Base64.encodeToString(encrypted, Base64.NO_WRAP);
                    SharedPreferences.Editor mEditor = context.getSharedPreferences(customCodePrefNameCrypto, Context.MODE_PRIVATE).edit();
                    mEditor.putString(customCodePrefNameCrypto, encryptedCodeStr);
                    mEditor.commit();
                } catch (Exception e){
                    e.printStackTrace();
                    return result;
                }
            result= true;
        }
        return result;
    }

    /**
     * Restores the sentinel so the next constructor falls back to the hardware identifier;
     * failures are printed and ignored.
     */
    public static void resetEntro12Code(Context context) {
        try {
            SharedPreferences.Editor mEditor = context.getSharedPreferences(customCodePrefNameCrypto, Context.MODE_PRIVATE).edit();
            mEditor.putString(customCodePrefNameCrypto, customCodePrefDefault);
            mEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getEmptyBadgeDefine() {
        return EMPTY_BADGE;
    }
}
