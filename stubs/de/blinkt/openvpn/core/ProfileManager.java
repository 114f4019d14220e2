// Stand-in for the OpenVPN engine (de.blinkt.openvpn), which is not served anywhere: keeps the
// profile that the engine is to run.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static VpnProfile mConnectedProfile;

    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        mConnectedProfile = profile;
    }

    public static VpnProfile getConnectedVpnProfile() {
        return mConnectedProfile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        mConnectedProfile = null;
    }
}
