/*
 * Checks the main screen's layout, spinner, dialogs and menu without any gateway, reading widgets
 * by id after each step. open seeds the shared preferences, marks the account valid, and builds
 * the screen. click and pick run the main looper afterwards, so listeners and posted work finish
 * before the asserts. Each test has one screen open at a time, and tearDown closes the current
 * one.
 */
package com.quatanex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The jobs of the main screen that need no gateway
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    /**
     * The same preference file the app reads. Each open overwrites the keys it sets, but keys it
     * leaves out, such as region, carry over within a test.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ip-shield", Context.MODE_PRIVATE);

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private MainActivity open(String user, String manualIp) {
        // trial_mode follows from an empty user, and the password is always paid1 here.
        prefs.edit().putString("user", user).putString("password", "paid1").putBoolean("trial_mode", user.isEmpty())
                .putBoolean("account_valid", true).putString("manual_ip", manualIp).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String text(int id) {
        return text(controller.get().findViewById(id));
    }

    private int flag() {
        // The resource id the flag image was created from, so the flag shown can be compared with
        // R.drawable values.
        return shadowOf(((ImageView) controller.get().findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId();
    }

    private void pick(int position) {
        ((Spinner) controller.get().findViewById(R.id.spinner)).setSelection(position);
        // Idling runs the selection listener, which may show a toast or a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog menu(int item) {
        shadowOf(controller.get()).clickMenuItem(item);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startScreenShowsTrialUserDisconnected() {
        MainActivity activity = open("", "");

        assertEquals("trial@acme-net.example", text(R.id.textView10));
        // Fifteen entries with Automatic first, matching region positions 0 to 14.
        assertEquals(15, ((Spinner) activity.findViewById(R.id.spinner)).getCount());
        assertEquals("Automatic", ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
        // Automatic shows the world image.
        assertEquals(R.drawable.world, flag());
        assertEquals("Disconnected", text(R.id.textView2));
        assertEquals("0.0.0.0", text(R.id.textView4));
        // Both traffic counters start at zero.
        assertEquals("0.000 KB", text(R.id.textView6));
        assertEquals("0.000 KB", text(R.id.textView13));
        assertEquals("00m:00s", text(R.id.textView8));
        assertEquals("Connect", text(R.id.button));
        // The signup button is visible for a trial user.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button2).getVisibility());

        // imageView2 sends a view intent for the site's address.
        click(activity.findViewById(R.id.imageView2));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.acme-net.example", browser.getDataString());
    }

    @Test
    public void trialKeepsAutomaticRegionAndAccountSavesThePick() {
        open("", "");
        // A trial user may pick a region: the flag changes and a toast warns, and within 2.5 s the
        // spinner falls back to Automatic.
        pick(3);
        assertEquals(R.drawable.ca, flag());
        assertEquals("Trial supports automatic mode only", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(0, ((Spinner) controller.get().findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals(R.drawable.world, flag());
        tearDown();

        open("paid@acme-net.example", "");
        pick(7);
        assertEquals(R.drawable.de, flag());
        // A paid user's pick is kept and saved as the region.
        assertEquals(7, prefs.getInt("region", 0));
    }

    @Test
    public void manualIpDialogTakesOnlyAnIpv4Address() {
        open("paid@acme-net.example", "");
        // Position 14 opens the manual IP dialog, whose OK button stays disabled until the text is
        // a valid address.
        pick(14);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Manual IP", shadowOf(dialog).getTitle());
        EditText edit = (EditText) dialog.findViewById(R.id.editTextManualIp);
        TextView error = (TextView) dialog.findViewById(R.id.textViewManualIpError);
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        // Rejected inputs: a first octet of 224, a first octet of 0, and only three parts.
        for (String invalid : new String[] {"224.1.1.1", "0.1.1.1", "1.2.3"}) {
            edit.setText(invalid);
            assertEquals("Enter valid IPv4 address", text(error));
            assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        }
        edit.setText("192.0.2.7");
        assertEquals("", text(error));
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // The accepted address is shown in place of the location and saved.
        assertEquals("192.0.2.7", text(R.id.textView14));
        assertEquals("192.0.2.7", prefs.getString("manual_ip", ""));
    }

    @Test
    public void accountDialogSavesTheAccountAndBackToTrialRestarts() {
        MainActivity activity = open("", "");
        AlertDialog dialog = menu(R.id.action_account);
        assertEquals("Account settings", shadowOf(dialog).getTitle());
        // Unticking trial lets the user enter an account, and the change password button becomes
        // usable.
        click(dialog.findViewById(R.id.trialCheckBox));
        ((EditText) dialog.findViewById(R.id.editTextUser)).setText("paid@acme-net.example");
        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText("paid1");
        assertTrue(dialog.findViewById(R.id.buttonChangePassword).isEnabled());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals("paid@acme-net.example", text(R.id.textView10));
        // Once an account is set, the signup button is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button2).getVisibility());
        assertEquals("paid@acme-net.example", prefs.getString("user", ""));
        assertFalse(prefs.getBoolean("trial_mode", true));

        dialog = menu(R.id.action_account);
        click(dialog.findViewById(R.id.trialCheckBox));
        // Ticking trial again and saving finishes this screen and starts a new MainActivity.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.getBoolean("trial_mode", false));
    }

    @Test
    public void changePasswordDialogEnforcesItsRules() {
        open("paid@acme-net.example", "");
        click(menu(R.id.action_account).findViewById(R.id.buttonChangePassword));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the current user.
        assertEquals("paid@acme-net.example", text(dialog.findViewById(R.id.textView16)));
        ((EditText) dialog.findViewById(R.id.editTextPasswordOld)).setText("paid1");

        // Rules are checked in order (length, then match, then characters), and OK is enabled only
        // when no error shows.
        String[][] cases = {{"ab", "ab", "Use five characters minimum!"}, {"abcde", "abcdf", "Passwords do not match!"},
                {"abc$e", "abc$e", "Use [a-zA-Z0-9_-] characters!"}, {"abcde", "abcde", ""}};
        for (String[] c : cases) {
            ((EditText) dialog.findViewById(R.id.editTextPasswordNew)).setText(c[0]);
            ((EditText) dialog.findViewById(R.id.editTextPasswordConfirm)).setText(c[1]);
            assertEquals(c[2], text(dialog.findViewById(R.id.textViewChangePwError)));
            assertEquals(c[2].isEmpty(), dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        }
    }

    @Test
    public void aboutShowsVersion() {
        open("", "");
        AlertDialog dialog = menu(R.id.action_about);
        assertEquals("acme-net for Android", shadowOf(dialog).getTitle());
        // The about text begins with the version and build.
        assertTrue(text(shadowOf(dialog).getView()).startsWith("Version 1.0 (Build 1)"));
    }

    private Menu preparedMenu(MainActivity activity) {
        // A fresh menu is filled and prepared by the activity itself, so its items reflect the
        // activity's current state.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.button)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void menuOffersAccountOnlyDisconnectedAndSignupOnlyWithoutValidAccount() throws Exception {
        MainActivity activity = open("", "");
        assertTrue(preparedMenu(activity).findItem(R.id.action_signup).isVisible());
        tearDown();

        prefs.edit().putInt("region", 14).commit();
        activity = open("paid@acme-net.example", "127.0.0.2");
        Menu menu = preparedMenu(activity);
        assertFalse(menu.findItem(R.id.action_signup).isVisible());
        assertTrue(menu.findItem(R.id.action_account).isEnabled());

        activity.findViewById(R.id.button).performClick();
        // The account item is disabled while a connect is in progress.
        assertFalse(preparedMenu(activity).findItem(R.id.action_account).isEnabled());
        // Waits for the failed login, so the attempt ends before tearDown.
        AppHost.waitFor(() -> "Failed to login: Connection error".equals(ShadowToast.getTextOfLatestToast()));
    }
}
