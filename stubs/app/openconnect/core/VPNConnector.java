// Stand-in for the OpenConnect engine (app.openconnect), which is not served anywhere: binds to
// OpenVpnService and calls onUpdate when bound and on each change of its state.
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class VPNConnector {
    public OpenVpnService service;
    private final Context mContext;
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addConnector(VPNConnector.this);
            onUpdate(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * isActivity tells whether an activity holds the connector; this stand-in treats both alike.
     */
    public VPNConnector(Context context, boolean isActivity) {
        mContext = context;
        context.bindService(new Intent(context, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    /**
     * Stops the updates; the service stays bound.
     */
    public void stop() {
        if (service != null) {
            service.removeConnector(this);
        }
    }

    public void unbind() {
        stop();
        mContext.unbindService(mConnection);
    }
}
