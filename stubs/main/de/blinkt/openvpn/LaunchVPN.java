// Stand-in for the OpenVPN engine (de.blinkt.openvpn); it opens no tunnel.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;

/** Hands the launch extras (server name, config, country, port) to OpenVPNService and finishes. */
public class LaunchVPN extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, OpenVPNService.class).putExtras(getIntent()));
        finish();
    }
}
