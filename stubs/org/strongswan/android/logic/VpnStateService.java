// Stand-in for the strongSwan IKEv2 engine (org.strongswan.android), a whole VPN engine with native
// code that is not served anywhere. It runs no tunnel: connect makes the stored profile the current
// one and moves through CONNECTING to CONNECTED, disconnect to DISABLED, telling the listeners.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class VpnStateService extends Service {
    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED
    }

    public enum ErrorState {
        NO_ERROR
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<VpnStateListener> mListeners = new CopyOnWriteArraySet<>();
    private State mState = State.DISABLED;
    /**
     * Fixed at NO_ERROR; the real service sets error states such as failed authentication.
     */
    private final ErrorState mErrorState = ErrorState.NO_ERROR;
    private VpnProfile mProfile;

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public State getState() {
        return mState;
    }

    public ErrorState getErrorState() {
        return mErrorState;
    }

    public VpnProfile getProfile() {
        return mProfile;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * profileInfo holds the stored profile's UUID under "_uuid".
     */
    public void connect(Bundle profileInfo, boolean fromScratch) {
        VpnProfile profile = new VpnProfileDataSource(this).open()
                .getVpnProfile(UUID.fromString(profileInfo.getString("_uuid")));
        if (profile == null) {
            throw new IllegalArgumentException("No stored profile " + profileInfo.getString("_uuid"));
        }
        mProfile = profile;
        setState(State.CONNECTING);
        mHandler.post(() -> {
            if (mProfile == profile && mState == State.CONNECTING) {
                setState(State.CONNECTED);
            }
        });
    }

    public void disconnect() {
        if (mState != State.DISABLED) {
            setState(State.DISABLED);
        }
    }

    /**
     * Listeners run at once on the caller's thread; the real service posts each change to the main
     * thread and notifies there.
     */
    private void setState(State state) {
        mState = state;
        for (VpnStateListener listener : mListeners) {
            listener.stateChanged();
        }
    }
}
