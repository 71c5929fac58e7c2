/*
 * Test helper that acts as the Android system for the app under Robolectric and drives a separate
 * gateway process. Tests make the app act and then call waitFor, which repeatedly runs the main
 * looper and play. play turns recorded activity and service starts into real instances, answers
 * the consent screen with consent, and destroys engines when a stop is recorded. The static lists
 * are shared by every test in a run, so callers clear whatever they rely on.
 */
package com.quatanex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quatanex.app.core.VpnEngineService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Plays Android's part for the app under Robolectric, which only records what the app starts
class AppHost {

    /**
     * Engines started by play, in start order; any recorded stop destroys all of them and empties
     * the list.
     */
    static final List<ServiceController<VpnEngineService>> engines = new ArrayList<>();
    static final List<Intent> handed = new ArrayList<>();
    /**
     * Copy-on-write, because the gateway's reader thread adds lines while tests read them.
     */
    static final List<String> gatewayLog = new CopyOnWriteArrayList<>();
    static int consent = Activity.RESULT_OK;
    private static Process gateway;

    // hands each recorded start of the app's own activities and engine to its class and answers the VPN consent screen
    @SuppressWarnings("unchecked")
    static void play() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Activity last = null;
        Intent intent;
        // The consent intent is not one of the app's classes, so it goes to the else branch and
        // answers the most recently built LaunchVPN. MainActivity is skipped because tests build
        // it themselves.
        while ((intent = app.getNextStartedActivity()) != null) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.startsWith("com.quatanex.app.") && !name.equals(MainActivity.class.getName())) {
                handed.add(intent);
                last = Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup().get();
            } else if (last instanceof LaunchVPN) {
                shadowOf(last).receiveResult(intent, consent, null);
            }
        }
        while ((intent = app.getNextStartedService()) != null)
            engines.add(Robolectric.buildService(VpnEngineService.class, intent).create().startCommand(0, 1));
        while (app.getNextStoppedService() != null) {
            for (ServiceController<VpnEngineService> engine : engines)
                engine.destroy();
            engines.clear();
        }
    }

    // runs the main looper and plays Android's part until done holds
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Gives up after 30 s; the final assert then reports the condition that failed.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            play();
            // A short pause lets the app's and the gateway's background threads make progress
            // between rounds.
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    // starts the gateway replacement as its README command does, and collects what it prints
    static void startGateway(String... settings) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/gateway/Gateway.java"));
        command.addAll(Arrays.asList(settings));
        gateway = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
        // Blocks until the gateway prints its ready line, so tests never connect before it is
        // listening.
        assertEquals("gateway listening on https://127.0.0.1:443", out.readLine());
        new Thread(() -> out.lines().forEach(gatewayLog::add)).start();
    }

    static void stopGateway() throws Exception {
        gateway.destroy();
        gateway.waitFor();
    }
}
