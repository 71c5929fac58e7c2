package com.quatanex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quatanex.app.core.VpnEngineService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Plays Android's part for the app under Robolectric, which only records what the app starts
class AppHost {

    static final List<ServiceController<VpnEngineService>> engines = new ArrayList<>();

    // hands each recorded start of the app's own activities and its engine to their class; returns the last activity
    @SuppressWarnings("unchecked")
    static Activity play() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Activity last = null;
        Intent intent;
        while ((intent = app.getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && !intent.getComponent().getClassName().equals(MainActivity.class.getName()))
                last = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        }
        while ((intent = app.getNextStartedService()) != null)
            engines.add(Robolectric.buildService(VpnEngineService.class, intent).create().startCommand(0, 1));
        while (app.getNextStoppedService() != null) {
            for (ServiceController<VpnEngineService> engine : engines)
                engine.destroy();
            engines.clear();
        }
        return last;
    }

    // runs the main looper and plays Android's part until done holds
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            play();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }
}
