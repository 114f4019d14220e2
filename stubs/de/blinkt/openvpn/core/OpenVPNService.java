// Stand-in for the OpenVPN engine (de.blinkt.openvpn), a whole VPN engine with native code that is
// not served anywhere. It runs no tunnel: it moves the profile that it is started with through
// connecting to connected, and to not connected when stopped, as the real engine reports them.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private VpnProfile mProfile;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.getConnectedVpnProfile();
        if (intent != null && DISCONNECT_VPN.equals(intent.getAction())) {
            stopVPN(false);
        } else if (profile != null) {
            mProfile = profile;
            VpnStatus.updateState("CONNECTING", "Connecting to " + profile.mServerName + ":" + profile.mServerPort,
                    VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            mHandler.post(() -> {
                if (mProfile == profile) {
                    VpnStatus.updateState("CONNECTED", profile.mName, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
                }
            });
        }
        return START_NOT_STICKY;
    }

    /**
     * The running connection's management, or null when none runs.
     */
    public OpenVPNService getManagement() {
        return mProfile == null ? null : this;
    }

    public boolean stopVPN(boolean replaceConnection) {
        if (mProfile == null) {
            return false;
        }
        mProfile = null;
        VpnStatus.updateState("NOPROCESS", "", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        return true;
    }

    @Override
    public void onDestroy() {
        stopVPN(false);
        super.onDestroy();
    }
}
