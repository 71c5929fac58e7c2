/*
 * Stand-in for the VPN engine: the native engine and its tunnel can't be had here (they need a device).
 * Started by LaunchVPN and stopped by DisconnectVPN, it reports a connection through VpnStatus as the
 * engine does, on its own thread. It builds no tun interface and carries no traffic.
 */
package com.quatanex.app.core;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

public class VpnEngineService extends VpnService implements Runnable {

    private Thread thread;
    private String gateway;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        gateway = intent.getStringExtra("com.quatanex.app.shortcutGatewayIPv4");
        thread = new Thread(this, "VpnEngine");
        thread.start();
        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        try {
            // each step of the negotiation takes its time, as it does with a real gateway
            for (String state : new String[] {"RESOLVE", "AUTH", "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES"}) {
                VpnStatus.logMessage(state + " " + gateway);
                VpnStatus.updateState(state, Log.INFO, VpnStatus.ConnectionLevel.LEVEL_CONNECTING);
                Thread.sleep(100);
            }
            VpnStatus.logMessage("CONNECTED " + gateway);
            VpnStatus.updateState("CONNECTED", Log.INFO, VpnStatus.ConnectionLevel.LEVEL_CONNECTED);

            while (true) {
                VpnStatus.updateByteCount(0, 0);
                Thread.sleep(2000);
            }
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void onDestroy() {
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
        VpnStatus.logMessage("EXITING " + gateway);
        VpnStatus.updateState("EXITING", Log.INFO, VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
        VpnStatus.updateState("NOPROCESS", Log.INFO, VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
        super.onDestroy();
    }
}
