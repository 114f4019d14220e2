// Stand-in for the strongSwan IKEv2 engine (org.strongswan.android), which is not served anywhere:
// a VPN profile; its UUID is set when it is stored.
package org.strongswan.android.data;

import java.util.UUID;

public class VpnProfile {
    private String mName;
    private String mGateway;
    private String mUsername;
    private String mPassword;
    private Integer mFlags;
    private VpnType mVpnType;
    private UUID mUUID;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setFlags(Integer flags) {
        mFlags = flags;
    }

    public VpnType getVpnType() {
        return mVpnType;
    }

    public void setVpnType(VpnType type) {
        mVpnType = type;
    }

    /**
     * Null until insertProfile stores the profile; the real class gives each new profile a random
     * UUID when constructed.
     */
    public UUID getUUID() {
        return mUUID;
    }

    void setUUID(UUID uuid) {
        mUUID = uuid;
    }
}
