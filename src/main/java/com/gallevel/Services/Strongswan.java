/*
 * Replaces every stored strongSwan VPN profile with one IKEv2 EAP profile built from the given
 * credentials and gateway. It then returns a Bundle of that profile's UUID, credentials, name and
 * whether it needs a password, for use with the START_PROFILE action.
 */
package com.gallevel.Services;

import android.content.Context;
import android.os.Bundle;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;

public class Strongswan {

    public static final String DISCONNECT = "org.strongswan.android.action.DISCONNECT";
    public static final String START_PROFILE = "org.strongswan.android.action.START_PROFILE";
    public static final String EXTRA_VPN_PROFILE_ID = "org.strongswan.android.VPN_PROFILE_ID";
    private static final String PROFILE_NAME = "PROFILE_NAME";
    private static final String PROFILE_REQUIRES_PASSWORD = "REQUIRES_PASSWORD";

    /**
     * The data source is opened before and closed after the delete-then-insert, so afterwards the
     * store holds exactly this profile, whose UUID is read back into the bundle.
     */
    public static Bundle createProfile(Context context, String username, String password, String address) {
        VpnProfile profile = new VpnProfile();
        profile.setUsername(username);
        profile.setPassword(password);
        profile.setFlags(7);
        profile.setGateway(address);
        profile.setName("VPN");
        profile.setVpnType(VpnType.IKEV2_EAP);
        VpnProfileDataSource dataSource = new VpnProfileDataSource(context);
        dataSource.open();
        // Deleting all existing profiles first means repeated calls never accumulate entries.
        for (VpnProfile existing : dataSource.getAllVpnProfiles()){
            dataSource.deleteVpnProfile(existing);
        }
        dataSource.insertProfile(profile);
        dataSource.close();
        Bundle bundle = new Bundle();
        bundle.putString("_uuid", profile.getUUID().toString());
        bundle.putString("username", profile.getUsername());
        bundle.putString("password", profile.getPassword());
        bundle.putBoolean(PROFILE_REQUIRES_PASSWORD, profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        bundle.putString(PROFILE_NAME, profile.getName());
        return bundle;
    }
}
