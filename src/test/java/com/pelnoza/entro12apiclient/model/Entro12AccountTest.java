/*
 * Exercises the Entro12 account flow of MainActivity and Entro12Activity against a local
 * Entro12Server. setUp starts the server on port 0 and points the API endpoint system property at
 * it. It also builds a new client so that the shared Entro12deviceStackClient.client talks to this
 * server, then sets up MainActivity and records the phone's own badge code. Tests open the Entro12
 * screen through the options menu and drive it with confirm. They wait for worker-thread results
 * with await, which pumps the main looper, and check dialogs, toasts, notifications and the
 * server's state through the shared client. tearDown stops the server and clears the property.
 */
package com.pelnoza.entro12apiclient.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.os.Vibrator;
import android.widget.TextView;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.dalralix.bleappphone.AppsUtility.PreferencesUtilities;
import com.dalralix.bleappphone.MainActivity;
import com.dalralix.bleappphone.Phone;
import com.dalralix.bleappphone.R;
import com.pelnoza.entro12server.Entro12Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import pelnoza.zreader.zblelib.Lib.Stamp.Badge;

/**
 * The Entro12 account against the replacement server on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class Entro12AccountTest {

    private static final String MAIL = "anna.rossi@example.com";
    private static final String OTHER_PHONE = "0999888877776666";

    private Entro12Server server;
    private Application app;
    private ActivityController<MainActivity> main;
    /** This phone's installation badge code (from the hardware id). */
    private String phone;

    @Before
    public void setUp() throws Exception {
        app = Phone.setUp(true);
        // Port 0 lets the server bind any free port; getEndpoint then reports the address actually
        // used.
        server = new Entro12Server(0);
        server.start();
        System.setProperty(ApiClientFactory.ENDPOINT_PROPERTY, server.getEndpoint());
        // MainActivity keeps its client across tests; a new one points the shared client here.
        new Entro12deviceStackClient(new ClientConfiguration());
        // setup() runs create, start and resume, so MainActivity is fully running before any test
        // opens the Entro12 screen.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Read before any account can replace it, so this is the phone's own code, used as the
        // device id in server lookups.
        phone = Badge.getCodeStringOfBadge(false);
    }

    @After
    public void tearDown() {
        // The server is stopped and the endpoint property cleared, so the next test's setUp starts
        // fresh.
        server.stop();
        System.clearProperty(ApiClientFactory.ENDPOINT_PROPERTY);
    }

    @Test
    public void registersKeepsAliveShowsAndUnregistersAnAccount() throws Exception {
        Entro12Activity screen = openEntro12();
        ((TextView) screen.findViewById(R.id.et12Name)).setText("Anna");
        // Confirming a new mail ends in the confirm dialog; its positive button finishes the
        // screen, but the account is only enabled after a keep-alive.
        confirm(screen, MAIL);
        awaitDialog(R.string.title_confirm_entro12).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertTrue(screen.isFinishing());
        assertFalse(MainActivity.isEntroEnabled());

        // The keep-alive on resume stores the account's code as the badge code and notifies.
        main.pause().resume();
        await("keep-alive", () -> notified(R.string.content_notification_registration_entro12));
        String code = Badge.getCodeStringOfBadge(false);
        // The new badge code must be "5" followed by 15 digits (16 characters), and must equal the
        // code the server stores for this mail and phone.
        assertTrue(code, code.matches("5\\d{15}"));
        assertEquals(code, Entro12deviceStackClient.client.getUserAccount(MAIL, phone).getBadgeCode());
        assertTrue(MainActivity.isEntroEnabled());

        // With an account the screen fetches it and shows it locked.
        screen = openEntro12();
        TextView mail = screen.findViewById(R.id.et12Mail);
        TextView button = screen.findViewById(R.id.btn12Confirm);
        // The button switches to the unregister text only when the worker thread's fetch has
        // finished, so the field checks wait for it.
        await("account shown", () -> app.getString(R.string.unregister_entro12).equals(button.getText().toString()));
        assertEquals(MAIL, mail.getText().toString());
        assertEquals("Anna", ((TextView) screen.findViewById(R.id.et12Name)).getText().toString());
        assertFalse(mail.isEnabled());

        button.performClick();
        AlertDialog done = awaitDialog(R.string.title_confirm_entro12);
        assertEquals(app.getString(R.string.dialog_confirm_de_registration_entro12), shadowOf(done).getMessage().toString());
        assertFalse(MainActivity.isEntroEnabled());
        // After unregistering, the server reports an empty email for this mail and phone.
        assertEquals("", Entro12deviceStackClient.client.getUserAccount(MAIL, phone).getEmail());
    }

    @Test
    public void registerAnswersNoUserAnotherPhoneHookRequestAndSamePhone() throws Exception {
        Entro12Activity screen = openEntro12();
        // Saving with empty strings fails and shows only the SAVE_ENTRO12_ACCOUNT_FAILED toast.
        Entro12deviceStackClient.saveEntroAccountRegistered("", "", "", phone, screen);
        assertEquals("Internal Error: SAVE_ENTRO12_ACCOUNT_FAILED", ShadowToast.getTextOfLatestToast());

        // On another phone: "yes" moves the account here.
        Entro12deviceStackClient.client.registerDevice("other", OTHER_PHONE, 1, "other-token", account(MAIL));
        confirm(screen, MAIL);
        // The negative button of the change dialog moves the account to this phone, as the
        // server's email check then shows.
        awaitDialog(R.string.title_change_entro12).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog moved = awaitDialog(R.string.title_confirm_entro12);
        assertEquals(app.getString(R.string.dialog_confirm_registration_entro12), shadowOf(moved).getMessage().toString());
        assertEquals(MAIL, Entro12deviceStackClient.client.getUserAccount(MAIL, phone).getEmail());
        moved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // An account without a phone takes this one (hook request) and ends in the dialog.
        Entro12deviceStackClient.client.unhookDevice(MAIL, phone);
        confirm(screen = openEntro12(), MAIL);
        awaitDialog(R.string.title_confirm_entro12).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MAIL, Entro12deviceStackClient.client.getUserAccount(MAIL, phone).getEmail());
        // Right after the hook request, the badge code is still this phone's own.
        assertEquals(phone, Badge.getCodeStringOfBadge(false));

        // On this phone: fields locked, the server's code becomes the badge code at once.
        confirm(screen = openEntro12(), MAIL);
        TextView button = screen.findViewById(R.id.btn12Confirm);
        await("same phone", () -> app.getString(R.string.unregister_entro12).equals(button.getText().toString()));
        assertFalse(screen.findViewById(R.id.et12Mail).isEnabled());
        assertTrue(MainActivity.isEntroEnabled());
        assertEquals(Entro12deviceStackClient.client.getUserAccount(MAIL, phone).getBadgeCode(), Badge.getCodeStringOfBadge(false));
    }

    @Test
    public void emailIsCheckedWhileTypedAndOnConfirmWithoutSpaces() throws Exception {
        Entro12Activity screen = openEntro12();
        TextView mail = screen.findViewById(R.id.et12Mail);
        String notAMail = app.getString(R.string.is_not_a_mail);
        mail.setText("anna@");
        // While typing, "anna@" is flagged, a full address clears the error, and an address with a
        // space is not flagged yet.
        assertEquals(notAMail, screen.mailLayout.getError());
        mail.setText(MAIL);
        assertNull(screen.mailLayout.getError());
        mail.setText("anna @");
        assertNull(screen.mailLayout.getError());

        confirm(screen, "not a mail");
        // Confirm strips the spaces ("not a mail" becomes "notamail"), finds it still invalid and
        // shows no progress dialog.
        assertEquals("notamail", mail.getText().toString());
        assertEquals(notAMail, screen.mailLayout.getError());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // Leading, trailing and inner spaces are all removed, which leaves exactly MAIL; that mail
        // is then registered on the server.
        confirm(screen, " anna.rossi @example.com ");
        assertEquals(MAIL, mail.getText().toString());
        awaitDialog(R.string.title_confirm_entro12);
        assertEquals(MAIL, Entro12deviceStackClient.client.getUserAccount(MAIL, phone).getEmail());
    }

    @Test
    public void keepAliveOnAPhoneThatLostTheAccountResetsTheCode() throws Exception {
        // Preferences are set up as if this phone had registered earlier: mail, token, and the old
        // badge code to fall back to.
        Entro12deviceStackClient.client.registerDevice("this", phone, 1, "token-1", account(MAIL));
        PreferencesUtilities.saveEmailEntro(MAIL);
        PreferencesUtilities.saveTokenEntro("token-1");
        PreferencesUtilities.saveoldBadgeCode(phone);
        main.pause().resume();
        await("active", () -> notified(R.string.content_notification_registration_entro12));
        assertTrue(Badge.getCodeStringOfBadge(false).startsWith("5"));
        // The keep-alive notifies without vibrating.
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());  // vibration is off by default

        // Moving the account to another phone makes the next keep-alive report de-registration,
        // disable Entro12 and restore the old badge code.
        Entro12deviceStackClient.client.changeAccount(MAIL, "other", OTHER_PHONE, 1, "other-token");
        main.pause().resume();
        await("inactive", () -> notified(R.string.content_notification_de_registration_entro12));
        assertFalse(MainActivity.isEntroEnabled());
        assertEquals(phone, Badge.getCodeStringOfBadge(false));
    }

    @Test
    public void serverErrorsShowAsToasts() throws Exception {
        // A mail unknown to the server makes the keep-alive fail with a 404, which shows as a
        // toast.
        PreferencesUtilities.saveEmailEntro("gone@example.com");
        PreferencesUtilities.saveTokenEntro("token-1");
        PreferencesUtilities.saveoldBadgeCode(phone);
        main.pause().resume();
        await("404 toast", () -> "Server Error: 404".equals(ShadowToast.getTextOfLatestToast()));

        // Opening the screen with an account that is on another phone clears the flag.
        Entro12deviceStackClient.client.registerDevice("other", OTHER_PHONE, 1, "other-token", account(MAIL));
        PreferencesUtilities.saveEmailEntro(MAIL);
        // The flag is set first, so clearing it on the failed lookup can be observed.
        MainActivity.setEntroEnabled(true);
        openEntro12();
        await("account toast", () -> "Internal Error: GET_ENTRO12_ACCOUNT_FAILED".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MainActivity.isEntroEnabled());

        // An empty reply to the lookup counts as no account, and the screen offers a registration.
        Entro12deviceStackClient.client = (Entro12Api) Proxy.newProxyInstance(Entro12Api.class.getClassLoader(),
                new Class<?>[]{Entro12Api.class}, (proxy, method, args) -> null);
        MainActivity.setEntroEnabled(true);
        // Resetting the toasts stops the identical toast from the previous case from satisfying
        // the next await.
        ShadowToast.reset();
        TextView button = openEntro12().findViewById(R.id.btn12Confirm);
        await("empty reply toast", () -> "Internal Error: GET_ENTRO12_ACCOUNT_FAILED".equals(ShadowToast.getTextOfLatestToast()));
        await("register offered", () -> app.getString(R.string.register_entro12).equals(button.getText().toString()));
    }

    private Entro12Activity openEntro12() {
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.entro_12_service));
        // The options item only starts an intent; the Entro12 screen is built from that started
        // intent.
        return Robolectric.buildActivity(Entro12Activity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
    }

    private static void confirm(Entro12Activity screen, String mail) {
        ((TextView) screen.findViewById(R.id.et12Mail)).setText(mail);
        screen.findViewById(R.id.btn12Confirm).performClick();
    }

    private static UserAccounts account(String mail) {
        UserAccounts account = new UserAccounts();
        account.setEmail(mail);
        return account;
    }

    /**
     * Scans every posted notification for one whose content text equals the given string resource.
     */
    private boolean notified(int text) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (app.getString(text).equals(String.valueOf(shadowOf(n).getContentText())))
                return true;
        return false;
    }

    /** The showing alert dialog with this title, once the worker thread has posted it. */
    private AlertDialog awaitDialog(int title) throws InterruptedException {
        // A one-element array lets the lambda store its result; if several dialogs match, the last
        // one found is kept.
        AlertDialog[] found = new AlertDialog[1];
        await(app.getString(title), () -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)
                        && app.getString(title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                    found[0] = (AlertDialog) d;
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper until the worker threads' results arrive. */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 10 000 ms and runs the main looper between checks, so posted
        // results get delivered; fail throws once the deadline has passed.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Phone.idle();
        }
    }
}
