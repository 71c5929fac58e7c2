/*
 * Gets the user's consent to run a VPN, then starts VpnEngineService with the extras this activity
 * was launched with. VpnService.prepare decides the path: when consent is still needed, the system
 * screen is shown and its answer arrives in onActivityResult; otherwise that method is called
 * directly as if consent was granted. After either answer the activity finishes, and a refusal is
 * reported through VpnStatus.
 */
package com.quatanex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;

import com.quatanex.app.core.VpnEngineService;
import com.quatanex.app.core.VpnStatus;

public class LaunchVPN extends Activity {

    /**
     * Request code used only to recognise the consent answer in onActivityResult.
     */
    private static final int START_VPN_PROFILE = 70;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            VpnStatus.updateState("USER_VPN_PERMISSION", Log.INFO, VpnStatus.ConnectionLevel.LEVEL_WAITING_FOR_USER_INPUT);
            startActivityForResult(intent, START_VPN_PROFILE);
        } else {
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                Intent startVPN = new Intent(this, VpnEngineService.class);
                startVPN.putExtras(getIntent());
                startService(startVPN);
            } else {
                VpnStatus.updateState("USER_VPN_PERMISSION_CANCELLED", Log.INFO, VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
            }
            finish();
        }
    }
}
