/*
 * Runs the main screen's connect, login, account and signup flows end to end against one gateway
 * process started for the whole class. Each test seeds the shared preferences through open, builds
 * MainActivity, taps buttons, and then waits through AppHost until the screen text, a toast or a
 * dialog shows the outcome. The gateway keeps its state between tests, so tests that change an
 * account change it back. tearDown closes the screen and lets AppHost destroy any engine still
 * running.
 */
package com.quatanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quatanex.app.billing.AppStoreBilling;
import com.quatanex.app.core.VpnStatus;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The jobs that talk to the gateways, run against the gateway replacement in stubs/gateway
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * Replaced by each open; tearDown only closes the latest screen, so tests that open twice call
     * tearDown in between.
     */
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startGateway() throws Exception {
        AppHost.startGateway();
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        AppHost.stopGateway();
    }

    @After
    public void tearDown() throws Exception {
        // Reset here because consent and handed are static and would otherwise carry into the next
        // test.
        AppHost.consent = Activity.RESULT_OK;
        AppHost.handed.clear();
        controller.pause().stop().destroy();
        // Handles any service stop recorded while the screen closed, destroying the running
        // engines.
        AppHost.play();
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ip-shield", Context.MODE_PRIVATE);
    }

    private void open(String user, String password, int region, String manualIp) {
        // An empty user means trial mode. region is the spinner position, where 0 is Automatic, 7
        // is Germany and 14 is manual IP, as the tests below use them.
        prefs().edit().putString("user", user).putString("password", password).putBoolean("trial_mode", user.isEmpty())
                .putInt("region", region).putString("manual_ip", manualIp).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private void tap(String status) throws Exception {
        controller.get().findViewById(R.id.button).performClick();
        // textView2 holds the connection status text.
        AppHost.waitFor(() -> text(R.id.textView2).equals(status));
    }

    private Intent launchVpn() {
        // The first LaunchVPN intent handed out in this test; its extras carry the connection
        // details.
        return AppHost.handed.stream().filter(i -> i.getComponent().getClassName().endsWith("LaunchVPN")).findFirst().get();
    }

    private void toast(String expected) throws Exception {
        AppHost.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void automaticConnectStartsVpnWithLoginAndDisconnectLogsOut() throws Exception {
        // A trial user with the automatic region, so the app picks a gateway itself.
        open("", "", 0, "");
        tap("Connected");

        Intent vpn = launchVpn();
        // The hostname comes from the app's own list, while the IPv4 address and the location come
        // from the local gateway.
        assertTrue(vpn.getStringExtra("com.quatanex.app.shortcutGateway").matches("(us|ca|br|gb|de|fr|nl|au|jp|sg)[12]\\.acme-net\\.example"));
        assertEquals("127.0.0.1", vpn.getStringExtra("com.quatanex.app.shortcutGatewayIPv4"));
        assertEquals("Germany, Hesse, Frankfurt", vpn.getStringExtra("com.quatanex.app.shortcutGatewayLocation"));
        assertTrue(vpn.getStringExtra("com.quatanex.app.shortcutToken").matches("[0-9a-f]+"));
        assertEquals("127.0.0.1", text(R.id.textView4));
        // The screen shows only city and region, with leading spaces, and the spinner moves to the
        // gateway's country.
        assertEquals("   Frankfurt, Hesse", text(R.id.textView14));
        assertEquals("Germany", ((Spinner) controller.get().findViewById(R.id.spinner)).getSelectedItem());
        assertEquals("CONNECTED", VpnStatus.getLastState());

        tap("Disconnected");
        assertEquals("NOPROCESS", VpnStatus.getLastState());
        // The logout reaches the gateway asynchronously, so its log is polled.
        AppHost.waitFor(() -> AppHost.gatewayLog.stream().anyMatch(l -> l.matches("logout trial@acme-net.example lid \\d+ ec 1\\|.*")));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Disconnected", shadowOf(notifications).getNotification(0).extras.getString("android.text"));
    }

    @Test
    public void automaticConnectGoesOnWhenOtherGatewaysFailAfterOneAnswered() throws Exception {
        // A paused executor lets the test decide when each background task runs, so the gateway
        // can be taken down between tasks.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        try {
            open("", "", 0, "");
            controller.get().findViewById(R.id.button).performClick();
            // the first gateway pinged answers, the next three don't
            tasks.runNext();
            shadowOf(Looper.getMainLooper()).idle();
            AppHost.stopGateway();
            for (int i = 0; i < 3; i++)
                tasks.runNext();
            AppHost.startGateway();
            shadowOf(Looper.getMainLooper()).idle();
            // With the gateway back, the remaining tasks finish, and the connect goes on with the
            // gateway that answered first.
            tasks.runAll();
        } finally {
            // Restores the normal executor even if a step above threw.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        AppHost.waitFor(() -> text(R.id.textView2).equals("Connected"));
        tap("Disconnected");
    }

    @Test
    public void chosenRegionAndManualIpLogInDirectly() throws Exception {
        open("paid@acme-net.example", "paid1", 7, "");
        tap("Connected");
        // Region 7 limits the hostname to the two Germany gateways.
        assertTrue(launchVpn().getStringExtra("com.quatanex.app.shortcutGateway").matches("de[12]\\.acme-net\\.example"));
        tap("Disconnected");
        // Closes the first screen here; the @After call then closes the second.
        tearDown();

        open("paid@acme-net.example", "paid1", 14, "127.0.0.1");
        tap("Connected");
        // With a manual address, that address itself is passed on as the gateway.
        assertEquals("127.0.0.1", launchVpn().getStringExtra("com.quatanex.app.shortcutGateway"));
        tap("Disconnected");
    }

    @Test
    public void refusedConsentEndsTheConnection() throws Exception {
        open("", "", 0, "");
        AppHost.consent = Activity.RESULT_CANCELED;
        controller.get().findViewById(R.id.button).performClick();
        // A refusal makes LaunchVPN report not connected, the screen shows this toast, and no
        // engine is ever started.
        toast("VPN disconnected");
        AppHost.waitFor(() -> text(R.id.textView2).equals("Disconnected"));
        assertEquals(0, AppHost.engines.size());
        // Puts the last state back to its starting value, because VpnStatus is static and this
        // test never reached a connection.
        VpnStatus.updateState("NOPROCESS", 0, VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
    }

    @Test
    public void refusedOrFailedLoginsAreReported() throws Exception {
        // An unknown user, a wrong password, and a manual address with no gateway listening, each
        // with the toast it should produce.
        String[][] cases = {
                {"nobody@acme-net.example", "paid1", "7", "", "Failed to login: Unknown user"},
                {"paid@acme-net.example", "wrong1", "7", "", "Failed to login: Wrong password"},
                {"paid@acme-net.example", "paid1", "14", "127.0.0.2", "Failed to login: Connection error"}};
        for (String[] c : cases) {
            open(c[0], c[1], Integer.parseInt(c[2]), c[3]);
            controller.get().findViewById(R.id.button).performClick();
            toast(c[4]);
            // Closes each screen before the next case opens another.
            tearDown();
        }

        open("expired@acme-net.example", "expired1", 7, "");
        controller.get().findViewById(R.id.button).performClick();
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Account expired", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The negative button of the expired dialog leads to signup.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Signup.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void usedUpTrialTimeAndExpiredVersionAreShownAsDialogs() throws Exception {
        // Each case restarts the gateway with its own settings and expects the given dialog title;
        // the first case uses a trial user.
        String[][] cases = {{"0", "1", "", "Trial mode"}, {"60", "2", "paid@acme-net.example", "Expired version"}};
        try {
            for (String[] c : cases) {
                // The @After call only closes the last screen, so earlier ones are closed here.
                if (controller != null)
                    tearDown();
                AppHost.stopGateway();
                AppHost.startGateway("stubs/gateway/accounts", "Germany, Hesse, Frankfurt", c[0], c[1]);
                open(c[2], "paid1", 7, "");
                controller.get().findViewById(R.id.button).performClick();
                AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                        && c[3].equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
                AppHost.waitFor(() -> text(R.id.textView2).equals("Disconnected"));
            }
        } finally {
            AppHost.stopGateway();
            // Brings back the default gateway for the tests that follow.
            AppHost.startGateway();
        }
    }

    @Test
    public void anotherLoginOfTheUserEndsTheSession() throws Exception {
        open("paid@acme-net.example", "paid1", 7, "");
        tap("Connected");
        // A second login by the same user with another device identifier, sent straight to the
        // gateway, makes the gateway drop the app's session.
        HttpURLConnection con = (HttpURLConnection) new URL("https://de1.acme-net.example/login.php"
                + "?email=paid@acme-net.example&pwd=paid1&mac=other&lid=1&tok=na&hwid=x%7Cy%7Cz%7C1").openConnection();
        assertEquals(200, con.getResponseCode());

        AppHost.waitFor(() -> text(R.id.textView2).equals("Disconnected"));
        assertEquals("Duplicate session", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void reopenedScreenShowsTheConnectionUntilTheTrialEnds() throws Exception {
        // Cleared so the logout count below sees only this test's lines.
        AppHost.gatewayLog.clear();
        open("", "", 0, "");
        tap("Connected");
        // Only the screen closes; the connection stays in the saved fields of VpnStatus.
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The new screen rebuilds its display from those saved fields.
        AppHost.waitFor(() -> text(R.id.textView2).equals("Connected"));
        assertEquals("127.0.0.1", text(R.id.textView4));
        assertEquals("   Frankfurt, Hesse", text(R.id.textView14));
        assertEquals("Disconnect", text(R.id.button));
        controller.pause().stop().destroy();

        // the screen was closed for an hour
        VpnStatus.savedStartSec -= 3600;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.waitFor(() -> text(R.id.textView2).equals("Disconnected"));
        assertEquals("Trial mode", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // the closed screens let go of the connection: only the open one logs out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Real time for the gateway's reader thread to collect any late logout line.
        Thread.sleep(1000);
        assertEquals(1, AppHost.gatewayLog.stream().filter(l -> l.startsWith("logout ")).count());
    }

    @Test
    public void signupStoresOnlyAPaidAccountWhichThenLogsIn() throws Exception {
        open("", "", 0, "");
        // button2 opens Signup; the intent is taken from MainActivity and used to build that
        // activity.
        controller.get().findViewById(R.id.button2).performClick();
        controller.pause().stop();
        Signup signup = Robolectric.buildActivity(Signup.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();

        String[][] cases = {{"new user@acme-net.example", "secret1", "Enter valid email address"},
                {"new@acme-net.example", "abc", "Use five characters minimum!"}, {"new@acme-net.example", "secret1", ""}};
        for (String[] c : cases) {
            ((EditText) signup.findViewById(R.id.editTextSignupUser)).setText(c[0]);
            ((EditText) signup.findViewById(R.id.editTextSignupPassword)).setText(c[1]);
            signup.findViewById(R.id.buttonBuy).performClick();
            assertEquals(c[2], ((TextView) signup.findViewById(R.id.textViewSignupError)).getText().toString());
        }
        assertEquals("Purchase not completed", ShadowToast.getTextOfLatestToast());
        assertFalse(signup.isFinishing());
        assertFalse(prefs().contains("purchase_token"));

        // A paid answer makes the purchase return this token; it is cleared right after, so later
        // purchases return no token again.
        AppStoreBilling.answerPaid("tok42");
        signup.findViewById(R.id.buttonBuy).performClick();
        AppStoreBilling.answerPaid(null);
        assertTrue(signup.isFinishing());
        assertEquals("tok42", prefs().getString("purchase_token", ""));

        // Brings MainActivity back to the front, where it shows the stored account.
        controller.restart().resume();
        assertEquals("new@acme-net.example", text(R.id.textView10));
        // The new account then connects through the gateway.
        tap("Connected");
        tap("Disconnected");
    }

    private AlertDialog accountDialog() {
        shadowOf(controller.get()).clickMenuItem(R.id.action_account);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String changePassword(String oldPassword, String newPassword) throws Exception {
        // The account dialog's change password button opens a second dialog, which becomes the
        // latest one shown.
        accountDialog().findViewById(R.id.buttonChangePassword).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextPasswordOld)).setText(oldPassword);
        ((EditText) dialog.findViewById(R.id.editTextPasswordNew)).setText(newPassword);
        ((EditText) dialog.findViewById(R.id.editTextPasswordConfirm)).setText(newPassword);
        // Cleared so that waiting for a non-null toast sees only the answer to this click.
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void changedPasswordLogsIn() throws Exception {
        open("paid@acme-net.example", "paid1", 7, "");
        assertEquals("Failed to change password: Wrong password", changePassword("wrong1", "paid22"));
        assertEquals("Password changed successfully", changePassword("paid1", "paid22"));
        tap("Connected");
        tap("Disconnected");
        // Changes the password back, because the gateway keeps it for the other tests.
        assertEquals("Password changed successfully", changePassword("paid22", "paid1"));
    }

    private String forgotPassword() throws Exception {
        accountDialog().findViewById(R.id.buttonForgotPassword).performClick();
        ShadowToast.reset();
        // Confirms the request in the dialog that the forgot password button opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void forgottenPasswordIsMailedToKnownUsersOnly() throws Exception {
        open("paid@acme-net.example", "", 7, "");
        assertEquals("Password emailed successfully", forgotPassword());
        // The gateway prints the mail instead of sending it.
        assertTrue(AppHost.gatewayLog.contains("mail to paid@acme-net.example: your acme-net password is paid1"));
        tearDown();
        open("nobody@acme-net.example", "", 7, "");
        assertEquals("Failed to email password: Unknown user", forgotPassword());
    }
}
