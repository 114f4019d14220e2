// Stand-in for the strongSwan IKEv2 engine (org.strongswan.android), which is not served anywhere:
// the store of VPN profiles, one for the whole app, so that every instance sees the same profiles.
package org.strongswan.android.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnProfileDataSource {
    private static final List<VpnProfile> mProfiles = new CopyOnWriteArrayList<>();

    public VpnProfileDataSource(Context context) {
    }

    public VpnProfileDataSource open() {
        return this;
    }

    public void close() {
    }

    public VpnProfile insertProfile(VpnProfile profile) {
        profile.setUUID(UUID.randomUUID());
        mProfiles.add(profile);
        return profile;
    }

    public boolean deleteVpnProfile(VpnProfile profile) {
        return mProfiles.remove(profile);
    }

    public VpnProfile getVpnProfile(UUID uuid) {
        for (VpnProfile profile : mProfiles) {
            if (profile.getUUID().equals(uuid)) {
                return profile;
            }
        }
        return null;
    }

    public List<VpnProfile> getAllVpnProfiles() {
        return new ArrayList<>(mProfiles);
    }
}
