/*
 * Hands a profile to the bundled OpenVPN engine: it names the profile, registers it as the
 * connected profile and starts OpenVPNService with its start action.
 */
package com.gallevel.Services;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

public class OpenVPN {
    /**
     * Hands the profile, under name, to the OpenVPN engine and starts it.
     */
    public static void Connect(Context context, String name, VpnProfile profile) {
        // Sets the name on the caller's own profile object, not on a copy.
        profile.mName = name;
        ProfileManager.setConnectedVpnProfile(context, profile);
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        context.startService(intent);
    }
}
