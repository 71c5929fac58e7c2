package com.quatanex.app;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    @Test
    public void startScreenShowsTrialUserDisconnected() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertEquals("trial@acme-net.example", text(R.id.textView10));
        assertEquals("Automatic", ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
        assertEquals(15, ((Spinner) activity.findViewById(R.id.spinner)).getCount());
        assertEquals("Disconnected", text(R.id.textView2));
        assertEquals("0.0.0.0", text(R.id.textView4));
        assertEquals("Connect", text(R.id.button));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button2).getVisibility());
    }
}
