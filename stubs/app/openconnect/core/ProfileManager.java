// Stand-in for the OpenConnect engine (app.openconnect), which is not served anywhere: keeps the
// profiles that it creates.
package app.openconnect.core;

import app.openconnect.VpnProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileManager {
    private static final Map<String, VpnProfile> mProfiles = new ConcurrentHashMap<>();

    public static VpnProfile create(String serverAddress) {
        VpnProfile profile = new VpnProfile(serverAddress);
        mProfiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static VpnProfile get(String uuid) {
        return uuid == null ? null : mProfiles.get(uuid);
    }
}
