/*
 * Static wrappers around the generated Entro12Api client for registration, account change, unhook,
 * keepalive and account lookup. The constructor builds the shared static client, so it must run
 * before any request method here. The request methods make a blocking call and report an
 * ApiClientException's HTTP status through showErrorMessage. They then post their UI updates with
 * runOnUiThread. Successful calls end in showResultDialog, in a change-account prompt, or in
 * updates to the enabled flag and the badge code.
 */
package com.pelnoza.entro12apiclient.model;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Keep;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.apigateway.ApiClientException;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.dalralix.bleappphone.AppsUtility.AppUtils;
import com.dalralix.bleappphone.AppsUtility.PreferencesUtilities;
import com.dalralix.bleappphone.Graphics.NotificationHelper;
import com.dalralix.bleappphone.MainActivity;

import java.math.BigDecimal;
import java.util.Locale;

import pelnoza.zreader.zblelib.Lib.Stamp.Badge;

@Keep
public class Entro12deviceStackClient {

    /**
     * Replaced by each constructor call; every static method uses the client that was built last.
     */
    static Entro12Api client;

    /**
     * Its only effect is setting the static client; the instance holds no state of its own.
     */
    public Entro12deviceStackClient(ClientConfiguration clientConfig) {

        // Build the client factory with our configuration settings and have it build a client
        final ApiClientFactory factory = new ApiClientFactory();
        factory.clientConfiguration(clientConfig);
        client = factory.build(Entro12Api.class);
    }

    // Esegue il cambio di account e dispositivo
    public static boolean EntroAccountChange(final CharSequence email, final String badgeCode, final Entro12Activity activity)
    {
        // Returns true only after a successful change, which also shows the registration
        // confirmation. A request exception shows its status code and returns false.
        OperationResponse response=null;
        try{
            response = client.changeAccount(email.toString(), createStringForDescriptionOnEntro12(),badgeCode,1, PreferencesUtilities.getTokenEntro());
        }catch (ApiClientException e){
            Entro12Activity.showErrorMessage(Entro12ErrorMessage.EXCEPTION_ON_ENTRO12_CHANGE_ACC, String.valueOf(e.getStatusCode()));
            return false;
        }
        Entro12Activity.hideProgress();
        // The response fails if the server flags it or reports any non-zero error code:
        // operationOk true with errorCode 3 still fails. compareTo ignores scale, so 0.00 counts
        // as zero.
        if(!response.getOperationOk() || response.getErrorCode().compareTo(BigDecimal.ZERO)!=0){
            final OperationResponse failedResponse = response;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Entro12Activity.showErrorMessage(Entro12ErrorMessage.CHANGE_ENTRO12_DEVICE_FAILED, failedResponse.getErrorDescription());
                }
            });
            return false;
        }

        // true selects the registration message and leaves the enabled flag untouched.
        Entro12Activity.showResultDialog(true, activity);
        return true;
    }

    /**
     * Returns before any request when Entro is unavailable or the badge code is empty. A
     * successful unhook shows the de-registration dialog, which clears the enabled flag.
     */
    public static void EntroAccountUnhook(final CharSequence email, String badgeCode, Entro12Activity activity)
    {
        OperationResponse response=null;
        try{
            if (!AppUtils.isEntroAvailable() || badgeCode.length() == 0)
                return;
            response = client.unhookDevice(email.toString(),badgeCode);
        }catch (ApiClientException e){
            Entro12Activity.showErrorMessage(Entro12ErrorMessage.EXCEPTION_ON_ENTRO12_UNREGISTRATION, String.valueOf(e.getStatusCode()));
            return;
        }
        Entro12Activity.hideProgress();
        // Uses the same failure test as the account change: operationOk false or a non-zero
        // errorCode.
        if(!response.getOperationOk() || response.getErrorCode().compareTo(BigDecimal.ZERO)!=0){
            final OperationResponse failedResponse = response;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Entro12Activity.showErrorMessage(Entro12ErrorMessage.UNHOOK_ENTRO12_DEVICE_FAILED, failedResponse.getErrorDescription());
                }
            });

            return;
        }
        Entro12Activity.showResultDialog(false, activity);
    }

    /**
     * Syncs the local state with the server. An active, successful response with a badge code
     * stores that code and sets the enabled flag. Any other response posts an error, but only if
     * the flag was set, and an inactive response also clears the flag.
     */
    public static void EntroSendKeepalive(String email, String badgeCode, String previousCode, final Context context, final Activity activity)
    {
        KeepaliveResponse response=null;
        try{
            if (!AppUtils.isEntroAvailable() || badgeCode.length() == 0)
                return;
            response = client.keepAlive(email, badgeCode, previousCode);
        }catch (ApiClientException e){
            Entro12Activity.showErrorMessage(Entro12ErrorMessage.EXCEPTION_ON_ENTRO12_KEEPALIVE, String.valueOf(e.getStatusCode()));
            return;
        }
        final KeepaliveResponse finalResponse = response;
        // All three conditions must hold. For example, an active, successful response with an
        // empty code takes the else branch, but the flag is not cleared because isActive is true.
        if(response.getIsActive() && response.getOperationOk() && response.getBadgeCode().length()>0){
            MainActivity.getBadge().SetEntro12Code(response.getBadgeCode(),context);
            MainActivity.resetBadge();
            MainActivity.setEntroEnabled(true);

        }
        else
        {
            // Read now: the flag may be cleared below before the posted check runs.
            final boolean wasEnabled = MainActivity.isEntroEnabled();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if(wasEnabled)
                        Entro12Activity.showErrorMessage(Entro12ErrorMessage.KEEPALIVE_ENTRO12_DEVICE_FAILED, finalResponse.getErrorDescription());
                }
            });

            if(!response.getIsActive())
                MainActivity.setEntroEnabled(false);

        }
        // The flag is read after the branch above, so a flag that was just cleared and one that
        // was never set both reset the stored code.
        if(!MainActivity.isEntroEnabled())
        {
            Badge.resetEntro12Code(context);
            MainActivity.resetBadge();
        }
        // Reached after any response, so the notification follows the response's active state.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                NotificationHelper.notifyRegistrationChange(finalResponse.getIsActive());
            }
        });

    }

    public static String createStringForDescriptionOnEntro12()
    {
        // Builds two lines: "Android " plus the OS version, then "OS version:" plus the SDK level,
        // so API 30 ends in "OS version:30".
        return "Android ".concat(AppUtils.getOsVersion()).concat(System.getProperty("line.separator")).concat("OS version:").concat(String.valueOf(Build.VERSION.SDK_INT));

    }

    //legge l'account utente registrato
    public static void getEntroAccountRegistered(final Entro12Activity activity, String badgeCode)
    {
        final UserAccounts ua;
        try{
            // An unavailable service or an empty badge code returns before any request.
            if (!AppUtils.isEntroAvailable() || badgeCode.length() == 0)
                return;
            ua = client.getUserAccount(PreferencesUtilities.getEmailEntro(), badgeCode);
        }catch (ApiClientException e){
            Entro12Activity.showErrorMessage(Entro12ErrorMessage.EXCEPTION_ON_ENTRO12_GET_ACCOUNT, String.valueOf(e.getStatusCode()));
            return;
        }
        Entro12Activity.hideProgress();
        Log.v("Test", String.valueOf(ua));


        // The account counts as registered only with a non-empty email. The flag is then set, and
        // the fields are filled, locked and relabelled in one UI-thread step.
        if(ua!=null && ua.getEmail().length()>0){
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity.setEntroEnabled(true);
                    Entro12Activity.fillFields(ua.getEmail(),ua.getName(),ua.getSurname());
                    Entro12Activity.setFieldsEnabled(false);
                    Entro12Activity.refreshConfirmButton(activity);
                }
            });

        }
        else
        {
            // Cleared on the calling thread, before the error is posted; the screen then offers a
            // new registration.
            MainActivity.setEntroEnabled(false);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Entro12Activity.showErrorMessage(Entro12ErrorMessage.GET_ENTRO12_ACCOUNT_FAILED);
                    Entro12Activity.setFieldsEnabled(true);
                    Entro12Activity.refreshConfirmButton(activity);
                }
            });
        }
    }

    public static void saveEntroAccountRegistered(final CharSequence email, CharSequence name, CharSequence surname, final String badgeCode, final Entro12Activity activity)
    {
        UserAccounts ua = new UserAccounts();


        ua.setEmail(email.toString());

        ua.setName(name.toString());
        ua.setSurname(surname.toString());
        // Stored before the request, so the email is kept even if registration fails.
        PreferencesUtilities.saveEmailEntro(email.toString());

        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // The tag is language-country, for example "it-IT"; a locale with no country gives "it-".
        ua.setLanguage(locale.getLanguage() + "-" + country);
        RegisterResponse response=null;
        try{
            response = client.registerDevice(createStringForDescriptionOnEntro12(), badgeCode, 1, PreferencesUtilities.getTokenEntro(), ua);
        }catch (ApiClientException e){
            Entro12Activity.showErrorMessage(Entro12ErrorMessage.EXCEPTION_ON_ENTRO12_REGISTRATION, String.valueOf(e.getStatusCode()));
            return;
        }
        Log.v("Test", response.toString());
        Entro12Activity.hideProgress();
        // A null user means failure. Otherwise the branches below choose between a confirmation,
        // the change prompt and a silent enable.
        if(response.getUser()!=null){

            // Nel caso l'utente è nuovo o aveva già chiesto un hook non faccio scattare CAC,
            // ma semplicemente entro.
            if(response.getIsNew() || response.getIsSentHookRequest())
            {
                PreferencesUtilities.saveoldBadgeCode(badgeCode);
                Entro12Activity.showResultDialog(true, activity);
            }
            // Se il dispositivo non è quello associato all'account, chiedo se cambiarlo
            else if(response.getUser().getDevice()==null || response.getUser().getDevice().getInstallationBadgeCode().compareTo(badgeCode)!=0)
            {
                // The prompt shows a dialog, so it is posted to the UI thread.
                activity.runOnUiThread(new ChangeAccountPrompt(activity, badgeCode, email));
            }
            else
            {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Entro12Activity.setFieldsEnabled(false);
                    }
                });
                // The sent code is stored as the old code, but the badge takes its Entro12 code
                // from the server's user record.
                PreferencesUtilities.saveoldBadgeCode(badgeCode);
                MainActivity.setEntroEnabled(true);
                MainActivity.getBadge().SetEntro12Code(response.getUser().getBadgeCode(),activity);
                MainActivity.resetBadge();
            }

            // Runs after every branch that has a user, including the prompt branch, where the flag
            // is unchanged.
            Entro12Activity.refreshConfirmButton(activity);
        }
        else
        {
            activity.runOnUiThread(new Runnable() {
                public void run() {

                    Entro12Activity.showErrorMessage(Entro12ErrorMessage.SAVE_ENTRO12_ACCOUNT_FAILED);
                }
            });
        }

    }
}
