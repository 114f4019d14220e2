// Stand-in for the OpenConnect engine (app.openconnect), a whole VPN engine with native code that
// is not served anywhere: a profile for one server.
package app.openconnect;

import java.util.UUID;

public class VpnProfile {
    private final UUID mUuid = UUID.randomUUID();
    public final String mServerAddress;

    public VpnProfile(String serverAddress) {
        mServerAddress = serverAddress;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
