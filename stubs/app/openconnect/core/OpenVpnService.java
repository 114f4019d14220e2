// Stand-in for the OpenConnect engine (app.openconnect), a whole VPN engine with native code that
// is not served anywhere. It runs no tunnel: it moves the profile that it is started with through
// the main loop running (4) to connected (5), and to disconnected (6) when stopped, and tells every
// VPNConnector bound to it.
package app.openconnect.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.openconnect.VpnProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OpenVpnService extends Service {
    public static final String EXTRA_UUID = "app.openconnect.UUID";
    public static final int MAIN_LOOP_RUNNING = 4;
    public static final int CONNECTED = 5;
    public static final int DISCONNECTED = 6;
    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<VPNConnector> mConnectors = new CopyOnWriteArrayList<>();
    private int mConnectionState = DISCONNECTED;
    private VpnProfile mProfile;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(intent == null ? null : intent.getStringExtra(EXTRA_UUID));
        if (profile != null) {
            mProfile = profile;
            setConnectionState(MAIN_LOOP_RUNNING);
            mHandler.post(() -> {
                if (mProfile == profile) {
                    setConnectionState(CONNECTED);
                }
            });
        }
        return START_NOT_STICKY;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public void stopVPN(boolean restart) {
        mProfile = null;
        if (mConnectionState != DISCONNECTED) {
            setConnectionState(DISCONNECTED);
        }
    }

    public void stopVPN() {
        stopVPN(false);
    }

    void addConnector(VPNConnector connector) {
        mConnectors.add(connector);
    }

    void removeConnector(VPNConnector connector) {
        mConnectors.remove(connector);
    }

    private void setConnectionState(int state) {
        mConnectionState = state;
        for (VPNConnector connector : mConnectors) {
            connector.onUpdate(this);
        }
    }
}
