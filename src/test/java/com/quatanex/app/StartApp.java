/*
 * Launches the app's entry activity in Robolectric while the gateway is running and prints a
 * snapshot of its visible fields. It then clicks the first button twice, printing again after each
 * status change. screen must be set before text or print is called.
 */
package com.quatanex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app as Android's launcher would, with the gateway replacement, and prints its screen; then taps
// Connect and Disconnect as a user would. Its name keeps it out of the plain test run: mvn -B test -Dtest=StartApp
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private Activity screen;

    /**
     * A view that is not VISIBLE reads as an empty string, so hidden fields print blank. The cast
     * holds for buttons too, since Button extends TextView.
     */
    private String text(int id) {
        View view = screen.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private void print() {
        System.out.printf("%nuser:     %s%nregion:   %s %s%nstatus:   %s%nIP:       %s%nreceived: %s%nsent:     %s%ntime:     %s%nbuttons:  [%s] [%s]%n",
                text(R.id.textView10), ((Spinner) screen.findViewById(R.id.spinner)).getSelectedItem(), text(R.id.textView14),
                text(R.id.textView2), text(R.id.textView4), text(R.id.textView6), text(R.id.textView13), text(R.id.textView8),
                text(R.id.button), text(R.id.button2));
    }

    @Test
    public void start() throws Exception {
        AppHost.startGateway();
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The activity class comes from the launch intent's component, so whichever activity
            // the manifest marks as launcher is built; setup() takes it through create, start and
            // resume.
            screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            print();

            for (String status : new String[] {"Connected", "Disconnected"}) {
                // The same button serves both steps: the first click is expected to reach
                // Connected and the second Disconnected, and each is awaited before printing.
                screen.findViewById(R.id.button).performClick();
                AppHost.waitFor(() -> text(R.id.textView2).equals(status));
                print();
            }
        } finally {
            // Being in finally, this runs even when building the activity, a click or a wait
            // throws.
            AppHost.stopGateway();
        }
    }
}
