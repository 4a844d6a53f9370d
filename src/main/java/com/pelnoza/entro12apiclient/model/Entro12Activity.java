/*
 * Registration screen for an Entro12 account, which takes an email, a name and a surname. The
 * confirm button registers this device or unhooks it, depending on MainActivity's enabled flag.
 * The static instance, set in onResume, lets Entro12deviceStackClient and background threads reach
 * the current screen to fill fields, lock them, relabel the button and show or hide the shared
 * progress dialog. Network requests run on new threads, and the UI changes they cause are posted
 * back with runOnUiThread. When the screen resumes with the flag set, the registered account is
 * fetched and the fields are locked; otherwise the fields stay editable.
 */
package com.pelnoza.entro12apiclient.model;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalralix.bleappphone.AppsUtility.AppUtils;
import com.dalralix.bleappphone.AppsUtility.PreferencesUtilities;
import com.dalralix.bleappphone.Graphics.WelcomeActivity;
import com.dalralix.bleappphone.MainActivity;
import com.dalralix.bleappphone.R;
import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pelnoza.zreader.zblelib.Lib.Stamp.Badge;

public class Entro12Activity extends AppCompatActivity implements TextWatcher {

    /**
     * Set in onResume and never cleared here. Most static helpers use it without a null check, so
     * they need onResume to have run at least once.
     */
    private static Entro12Activity instance = null;
    /**
     * One reference shared by showProgress and hideProgress. Each showProgress replaces it, so
     * hideProgress only reaches the most recently created dialog.
     */
    private static ProgressDialog progressDialog=null;
    TextInputLayout mailLayout ;
    /**
     * Set before the request so that the catch in the confirm handler picks the registration or
     * the unregistration error.
     */
    private boolean registering;

    public static Entro12Activity getInstance(){ return instance; }

    /**
     * Does nothing for a null activity. The flag is read when the posted runnable runs, not at
     * call time: a set flag labels the button unregister, a clear flag labels it register. The
     * label is written through instance, not through the activity passed in.
     */
    public static void refreshConfirmButton(Entro12Activity activity)
    {
        if(activity!=null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(MainActivity.isEntroEnabled()) {
                        Entro12Activity.setConfirmButtonText(activity.getBaseContext().getResources().getString(R.string.unregister_entro12));
                    }
                    else{
                        Entro12Activity.setConfirmButtonText(activity.getBaseContext().getResources().getString(R.string.register_entro12));
                    }
                }
            });

        }

    }

    //Imposta il focus su una view del form
    private void focusField(View view){
        // The soft keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Touches a view, so call it on the UI thread after onResume.
     */
    public static void setConfirmButtonText(String text)
    {
        ((Button) instance.findViewById(R.id.btn12Confirm)).setText(text);
    }
    /**
     * Locks or unlocks the three input fields together. It touches views, so it must run on the UI
     * thread.
     */
    public static void setFieldsEnabled(boolean enabled)
    {
        TextView et12mail = (TextView) instance.findViewById(R.id.et12Mail);
        TextView et12name = (TextView) instance.findViewById(R.id.et12Name);
        TextView et12surname = (TextView) instance.findViewById(R.id.et12Surname);

        et12mail.setEnabled(enabled);
        et12name.setEnabled(enabled);
        et12surname.setEnabled(enabled);
    }

    /**
     * getEntroAccountRegistered calls this on the UI thread and then locks the fields.
     */
    public static void fillFields(String email,String name, String surname)
    {
        TextView et12mail = (TextView) instance.findViewById(R.id.et12Mail);
        TextView et12name = (TextView) instance.findViewById(R.id.et12Name);
        TextView et12surname = (TextView) instance.findViewById(R.id.et12Surname);

        et12mail.setText(email);
        et12name.setText(name);
        et12surname.setText(surname);

    }

    /**
     * The runnable is posted through instance, but the dialog is built on the activity passed in.
     * A true isNew shows the registration message. A false isNew means an unhook: it shows the
     * de-registration message and clears the stored enabled flag inside the posted runnable.
     */
    public static void showResultDialog(Boolean isNew, Entro12Activity activity) {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder ;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(activity);
                }
                String message;
                if(isNew){
                    message= activity.getBaseContext().getResources().getString(R.string.dialog_confirm_registration_entro12);
                }
                else{
                    message =activity.getBaseContext().getResources().getString(R.string.dialog_confirm_de_registration_entro12);
                    PreferencesUtilities.saveEnabledEntro(false);
                }
                builder.setTitle(activity.getBaseContext().getResources().getString(R.string.title_confirm_entro12))
                        .setMessage(message)
                        .setPositiveButton(activity.getBaseContext().getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK finishes the current instance, which ends the registration
                                // screen.
                                instance.closeActivity();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info);
                AlertDialog dialog =  builder.create();
                // Because the dialog is not cancelable, OK is the only way out.
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }



    public static void showErrorMessage(Entro12ErrorMessage errCode) { showErrorMessage(errCode, ""); }
    /**
     * Goes through MainActivity rather than instance. When MainActivity.getActivity() is null,
     * nothing is shown or logged. Non-empty details are shown as a server error: "404" becomes
     * "Server Error: 404". Empty details show the enum name as an internal error. The toast is
     * posted to the UI thread, while the analytics event is logged on the calling thread.
     */
    public static void showErrorMessage(Entro12ErrorMessage errCode, final String errDetails) {
        if( MainActivity.getActivity()== null ) {
            return;
        }
        MainActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.getActivity(),
                        errDetails.length()>0 ? "Server Error: " + errDetails : "Internal Error: " + errCode.toString(), Toast.LENGTH_LONG ).show();
            }
        });
        WelcomeActivity.logEvent("Entro_And_Entro12_Error",errDetails.length()>0 ? "E12 Server error: " + errDetails: "E12 Internal error: " + errCode.toString());
    }
    /**
     * Can be called from worker threads, because creating and showing the dialog are posted to
     * instance's UI thread. The dialog is not cancelable, so it stays until hideProgress.
     */
    public static void showProgress(){
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(instance,R.style.AppCompatAlertDialogStyle);
                progressDialog.setMessage(getInstance().getResources().getString(R.string.SendBadgePDMessage));
                progressDialog.setCancelable(false);

                progressDialog.show();
            }
        });
    }
    /**
     * Dismisses only a dialog that exists and is still showing. Any exception thrown by dismiss is
     * swallowed.
     */
    public static void hideProgress(){
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    }
                    catch (Exception ex) {}
                }
            }
        });
    }
    /**
     * Finishes the current static instance, which need not be this object; it does nothing when
     * instance is null.
     */
    public void closeActivity(){
        if(instance!=null){

            instance.finish();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Only inflates the layout. Listeners, the toolbar and the account lookup are set up in
     * onResume, so they run again on every resume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entro12);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Published first, because the helpers and the lookup thread below reach the views through
        // instance.
        instance = this;
        final TextView et12mail = (TextView) findViewById(R.id.et12Mail);
        final TextView et12name = (TextView) instance.findViewById(R.id.et12Name);;
        final TextView et12surname = (TextView) instance.findViewById(R.id.et12Surname);;
        mailLayout = findViewById(R.id.textInputLayout3);
        if (MainActivity.isEntroEnabled())
        {
            WelcomeActivity.logEvent("Entro_And_Entro12_Behavior", "E12 Open Entro Menu with account");
            // Fetches the registered account off the UI thread. On any exception the enabled flag
            // is cleared, the screen offers a new registration and the progress dialog is hidden.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Entro12Activity.showProgress();
                        MainActivity.getEntroClient();
                        // Looks the account up by the stored old badge code. On success the client
                        // fills and locks the fields and relabels the button on the UI thread.
                        Entro12deviceStackClient.getEntroAccountRegistered(Entro12Activity.instance,PreferencesUtilities.getoldBadgeCode());
                    }catch (Exception e){
                        Entro12Activity.showErrorMessage(Entro12ErrorMessage.EXCEPTION_ON_ENTRO12_GET_ACCOUNT);
                        MainActivity.setEntroEnabled(false);
                        e.printStackTrace();
                        Entro12Activity.hideProgress();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                setFieldsEnabled(true);
                            }
                        });
                        refreshConfirmButton(Entro12Activity.instance);

                    }
                }
            }).start();
        }
        else
        {
            WelcomeActivity.logEvent("Entro_And_Entro12_Behavior", "E12 Open Entro Menu without account");
        }
        // Without an account the fields start editable.
        if(!MainActivity.isEntroEnabled())
        {
            setFieldsEnabled(true);
        }


        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        // This must come before getSupportActionBar, which returns the action bar set here.
        setSupportActionBar(myToolbar);


        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        // Enable the Up button
        ab.setDisplayHomeAsUpEnabled(true);

        // Validates the email on every edit through onTextChanged.
        et12mail.addTextChangedListener(this);
        Button btnConfirm = (Button) findViewById(R.id.btn12Confirm);
        // Labels the button from the current flag before any click.
        refreshConfirmButton(instance);
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if(et12mail.getText().length()>0) {
                    //carattere generico di spazi bianchi
                    Pattern myPattern = Pattern.compile("\\s");
                    Matcher myMatcher = myPattern.matcher(et12mail.getText());
                    boolean hasWhiteSpace = myMatcher.find();
                    if (hasWhiteSpace) {
                        String etMail = et12mail.getText().toString().replace(" ", "");
                        // Setting the text fires onTextChanged, which revalidates the cleaned
                        // address.
                        et12mail.setText(etMail);
                    }
                }


                // For an invalid email nothing is sent: the error is shown and focus moves to the
                // email layout.
                if(!AppUtils.isValidEmail(et12mail.getText())){
                    mailLayout.setErrorEnabled(true);
                    mailLayout.setError(getString(R.string.is_not_a_mail));
                    focusField(mailLayout);

                }
                else{
                    mailLayout.setErrorEnabled(false);
                    // Progress is shown on the UI thread before the request thread starts.
                    Entro12Activity.showProgress();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AppUtils.prepareRegistration(instance);

                                // The flag chooses the action. When it is clear the device
                                // registers with the typed fields; when it is set, the stored old
                                // badge code is unhooked.
                                if(!MainActivity.isEntroEnabled())
                                {
                                    WelcomeActivity.logEvent("Entro_And_Entro12_Behavior", "E12 Registration");
                                    // Recorded before any request, so the catch below reports the
                                    // matching error.
                                    registering = true;

                                    MainActivity.getEntroClient();
                                    CharSequence csMail, csName, csSurname;
                                    csMail = et12mail.getText();
                                    csName = et12name.getText();
                                    csSurname = et12surname.getText();
                                    MainActivity.getBadge();
                                    // Sends the code from Badge.getCodeStringOfBadge(false). The
                                    // client then chooses between a direct confirmation, the
                                    // change-account prompt and a silent enable.
                                    Entro12deviceStackClient.saveEntroAccountRegistered(csMail, csName,csSurname, Badge.getCodeStringOfBadge(false),Entro12Activity.instance);


                                }else
                                {
                                    WelcomeActivity.logEvent("Entro_And_Entro12_Behavior", "E12 De-Registration");
                                    registering = false;
                                    MainActivity.getEntroClient();
                                    // Unhooks by the typed email and the stored old badge code. An
                                    // empty stored code makes the client return without a request.
                                    Entro12deviceStackClient.EntroAccountUnhook(et12mail.getText(), PreferencesUtilities.getoldBadgeCode(), Entro12Activity.instance);
                                    // Relabels after the request returns. The flag is read when
                                    // the posted label update runs.
                                    refreshConfirmButton( Entro12Activity.instance);
                                }
                            } catch (Exception e) {
                                // Exceptions thrown on the request path end here: progress is
                                // hidden and the error is chosen by the registering field.
                                Entro12Activity.hideProgress();
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Entro12Activity.showErrorMessage(registering?Entro12ErrorMessage.EXCEPTION_ON_ENTRO12_REGISTRATION:Entro12ErrorMessage.EXCEPTION_ON_ENTRO12_UNREGISTRATION);
                                    }
                                });

                            }
                        }
                    }).start();
                }


            }
        });
    }

    //Controlla se è un indirizzo mail valido
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Input that contains whitespace leaves the error state unchanged, because the confirm
        // click removes spaces later. Otherwise a valid address clears the error and an invalid
        // one sets it.
        Pattern myPattern = Pattern.compile("\\s");
        Matcher myMatcher = myPattern.matcher(s.toString());
        boolean hasWhiteSpace = myMatcher.find();

        if(!hasWhiteSpace) {
            if (AppUtils.isValidEmail(s.toString())) {
                mailLayout.setErrorEnabled(false);
                mailLayout.setError(null);

            } else {
                mailLayout.setErrorEnabled(true);
                mailLayout.setError(getString(R.string.is_not_a_mail));
            }
        }

    }
}
