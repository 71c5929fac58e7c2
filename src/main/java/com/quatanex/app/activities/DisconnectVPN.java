/*
 * Stops VpnEngineService and finishes at once without showing anything, so starting this activity
 * is enough to end the VPN.
 */
package com.quatanex.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quatanex.app.core.VpnEngineService;

public class DisconnectVPN extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stopService(new Intent(this, VpnEngineService.class));
        finish();
    }
}
