/*
 * Shows the status screen of an active tunnel: username, selected service, country, running
 * duration and expiry date. The screen returns to MainActivity when the tunnel of the service
 * stored in preferences drops. onResume binds to the proxy, resistance, OpenVPN, Cisco-style and
 * strongSwan services and registers listeners. Each listener acts only when the stored service
 * name, lower-cased, matches its own kind ("ikev2", "openvpn", "cisco", "plus"/"stunnel",
 * "telegramproxy"). onPause undoes those bindings and listeners. The disconnect button tears down
 * every service in turn, whichever is in use, and then leaves this screen.
 */
package com.gallevel;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import com.gallevel.Services.DigitalResistanceService;
import com.gallevel.Services.IDigitalResistanceService;
import com.gallevel.Services.IProxyVPNService;
import com.gallevel.Services.ProxyVPNService;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.Locale;

import org.strongswan.android.logic.VpnStateService;

import saman.zamani.persiandate.PersianDate;
import saman.zamani.persiandate.PersianDateFormat;

public class ConnectedActivity extends AppCompatActivity implements IProxyVPNService, IDigitalResistanceService {
    /**
     * A new connector is created on each onResume and unbound in onPause.
     */
    private VPNConnector mConn;
    TextView mCountry;
    protected DigitalResistanceService mDigitalResistanceService;
    Button mDisconnectButton;
    TextView mDuration;
    TextView mExpireDate;
    protected ProxyVPNService mProxyService;
    TextView mSelectedService;
    protected OpenVPNService mService;
    private VpnStateService mStrongSwanVPNService;
    TextView mUsername;
    /**
     * Created during construction on the main thread, so its runnables run on the UI thread and
     * may touch views.
     */
    Handler mDurationTimer = new Handler();
    /**
     * Holds the strongSwan state service while bound. It is cleared on unexpected disconnect, so
     * stopVPN and onPause must cope with null.
     */
    private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mStrongSwanVPNService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mStrongSwanVPNService = ((VpnStateService.LocalBinder) service).getService();
            // If the tunnel is already disabled at bind time, the screen is left (for ikev2 only),
            // and no listener is registered in that case.
            if (mStrongSwanVPNService == null || mStrongSwanVPNService.getState().equals(VpnStateService.State.DISABLED)) {
                if (getLastService().toLowerCase().equals("ikev2")) {
                    showNotConnected();
                }
                return;
            }
            mStrongSwanVPNService.registerListener(mStrongSwanListener);
        }
    };
    /**
     * Called on every strongSwan state change. It logs the state and error state, then leaves the
     * screen only when the ikev2 tunnel is disabled.
     */
    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            Log.d("Strongswan", String.format("%s:%s", mStrongSwanVPNService.getState().toString(), mStrongSwanVPNService.getErrorState().toString()));
            if (getLastService().toLowerCase().equals("ikev2") && mStrongSwanVPNService.getState().equals(VpnStateService.State.DISABLED)) {
                showNotConnected();
            }
        }
    };
    /**
     * Registering this activity as the callback routes the proxy service's events to
     * onProxyVPNServiceMessage.
     */
    private ServiceConnection mProxyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            ProxyVPNService.LocalBinder localBinder = (ProxyVPNService.LocalBinder) binder;
            mProxyService = localBinder.getService();
            mProxyService.registerCallback(ConnectedActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only called when the service is lost unexpectedly, not on unbindService.
            mProxyService.unregisterCallback();
            mProxyService = null;
        }
    };
    private ServiceConnection mDigitalResistanceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            DigitalResistanceService.LocalBinder localBinder = (DigitalResistanceService.LocalBinder) binder;
            mDigitalResistanceService = localBinder.getService();
            mDigitalResistanceService.registerCallback(ConnectedActivity.this);
            // The prompt appears only if the resistance service is already connected when the
            // binding completes, which happens on each resume.
            if (mDigitalResistanceService.isConnected()) {
                DialogTools.showMessage(ConnectedActivity.this, "Tap on Configure proxy to set proxy for your telegram", "Telegram Proxy", "Configure Proxy", (dialog, which) -> {
                    // Opens the Telegram proxy link with a view intent, so whichever app handles
                    // it can add the local proxy.
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/socks?server=127.0.0.1&port=8000"));
                    startActivity(myIntent);
                }, true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mDigitalResistanceService.unregisterCallback();
            mDigitalResistanceService = null;
        }
    };
    /**
     * The global OpenVPN status feed reports every level change. Only a not-connected level while
     * "openvpn" is selected leaves the screen.
     */
    VpnStatus.StateListener stateListener = (String state, String logMessage, int localizedResId, VpnStatus.ConnectionStatus level) -> {
        if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED && getLastService().toLowerCase().equals("openvpn")) {
            showNotConnected();
        }
    };
    /**
     * Re-posts itself every 100 ms, refreshing the text from getConnectionTime on each tick. It
     * runs until onPause removes all its pending posts.
     */
    Runnable onTimerTick = new Runnable() {
        @Override
        public void run() {
            mDuration.setText(SharedPreferenceHelper.getConnectionTime(ConnectedActivity.this));
            mDurationTimer.postDelayed(this, 100L);
        }
    };
    /**
     * Only keeps a reference to the OpenVPN service so stopVPN can reach its management interface.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            OpenVPNService.LocalBinder localBinder = (OpenVPNService.LocalBinder) binder;
            mService = localBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected_acitivity);
        this.mDisconnectButton = findViewById(R.id.btnDisconnect);
        this.mDuration = findViewById(R.id.txtDuration);
        this.mUsername = findViewById(R.id.txtUsername);
        this.mSelectedService = findViewById(R.id.txtUserSince);
        this.mCountry = findViewById(R.id.txtCountry);
        this.mExpireDate = findViewById(R.id.txtExpireDate);
        this.mUsername.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));
        this.mSelectedService.setText(SharedPreferenceHelper.getSelectedService(this));
        this.mDuration.setText(SharedPreferenceHelper.getConnectionTime(this));
        String countryCode = SharedPreferenceHelper.getSelectedCountry(this);
        // A Locale with an empty language and only a country code gives the country's English
        // display name, for example "DE" becomes "Germany".
        Locale loc = new Locale("", countryCode);
        String countryName = loc.getDisplayCountry(Locale.ENGLISH);
        this.mCountry.setText(countryName);
        this.mDisconnectButton.setOnClickListener(l -> {
            stopVPN();
        });
        this.mDurationTimer.postDelayed(this.onTimerTick, 100L);
        try {
            // The literal text "null" counts as missing and jumps to the catch block, the same as
            // a missing key or a parse error.
            if (StaticContext.User.getString("ExpiryDate").equals("null")) {
                throw new Exception("Null Value");
            }
            // Takes the text before the first space, expected as yyyy-MM-dd. It converts that to
            // the Persian calendar and prints year-month-day with a two-digit month and day.
            String date = StaticContext.User.getString("ExpiryDate").split(" ")[0];
            PersianDateFormat dateFormat = new PersianDateFormat("Y/m/d");
            PersianDate pdate = dateFormat.parseGrg(date, "yyyy-MM-dd");
            this.mExpireDate.setText(String.format(Locale.ENGLISH, "%d-%02d-%02d", pdate.getShYear(), pdate.getShMonth(), pdate.getShDay()));
        } catch (Exception e) {
            this.mExpireDate.setText("Not Available");
        }
    }

    /**
     * Each teardown runs in its own try block, so a service that is null or not bound only skips
     * its own step and not the ones after it.
     */
    void stopVPN() {
        try {
            // Throws and is ignored when strongSwan was never bound or was cleared on disconnect.
            this.mStrongSwanVPNService.disconnect();
            this.mStrongSwanVPNService.unregisterListener(this.mStrongSwanListener);
        } catch (Exception ignored) {
        }
        try {
            // Kills the service's processes first and then stops it both from inside and from
            // outside, so the service does not keep running once unbound.
            this.mDigitalResistanceService.killProcesses();
            this.mDigitalResistanceService.stopSelf();
            stopService(new Intent(this, DigitalResistanceService.class));
        } catch (Exception ignored) {
        }
        try {
            this.mProxyService.killProcesses();
            this.mProxyService.stopSelf();
        } catch (Exception ignored) {
        }
        try {
            // Stops the connector and then the service it wraps. The connector is null before the
            // first onResume, which ends this step.
            this.mConn.stop();
            this.mConn.service.stopVPN();
        } catch (Exception ignored) {
        }
        try {
            // The management interface is checked because it may not exist before OpenVPN has
            // started a connection.
            if (this.mService != null && this.mService.getManagement() != null) {
                this.mService.getManagement().stopVPN(false);
            }
        } catch (Exception ignored) {
        }
        try {
            // Marks the saved profile as disconnected, then sends the disconnect action to the
            // OpenVPN service.
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            stopService(intent);
        } catch (Exception ignored) {
        }
        // Runs whatever the steps above did, so tapping disconnect always leaves this screen.
        showNotConnected();
    }

    private void showNotConnected() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes any activities above an existing MainActivity in the task, and finish
        // removes this screen too.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private String getLastService() {
        return SharedPreferenceHelper.getSelectedService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindService(new Intent(this, ProxyVPNService.class), this.mProxyServiceConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, DigitalResistanceService.class), this.mDigitalResistanceConnection, BIND_AUTO_CREATE);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, this.mConnection, BIND_AUTO_CREATE);
        this.mDurationTimer.postDelayed(this.onTimerTick, 100L);
        // State 6 with "cisco" selected leaves the screen. Other states and services are ignored
        // here.
        this.mConn = new VPNConnector(this, false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                if (service.getConnectionState() == 6 && getLastService().toLowerCase().equals("cisco")) {
                    showNotConnected();
                }
            }
        };
        try {
            // Checks the last recorded OpenVPN level right away, so a drop that happened while
            // paused is handled. Both "openvpn" and "sslvpn" count here, but the listener added
            // next reacts only to "openvpn".
            if (VpnStatus.mLastLevel == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                if (getLastService().toLowerCase().equals("openvpn") || getLastService().toLowerCase().equals("sslvpn")) {
                    showNotConnected();
                }
            }
            VpnStatus.addStateListener(this.stateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        bindService(new Intent(this, VpnStateService.class), this.mStrongSwanServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unbindService throws if the connection was never bound, hence each unbind is wrapped.
        // The callback is dropped first so no event reaches a paused activity.
        try {
            if (this.mProxyService != null) this.mProxyService.unregisterCallback();
            unbindService(this.mProxyServiceConnection);
        } catch (Exception ignored) {
        }
        try {
            if (this.mDigitalResistanceService != null) this.mDigitalResistanceService.unregisterCallback();
            unbindService(this.mDigitalResistanceConnection);
        } catch (Exception ignored) {
        }
        // Removes every pending post of the tick runnable, so the timer stops until the next
        // onResume posts it again.
        this.mDurationTimer.removeCallbacks(this.onTimerTick);
        try {
            VpnStatus.removeStateListener(this.stateListener);
        } catch (Exception ignored) {
        }
        try {
            this.mConn.unbind();
        } catch (Exception ignored) {
        }
        try {
            unbindService(this.mConnection);
        } catch (Exception ignored) {
        }
        // The strongSwan binding is undone only when its service reference is set, that is, after
        // onServiceConnected delivered a live service.
        if (this.mStrongSwanVPNService != null) {
            this.mStrongSwanVPNService.unregisterListener(this.mStrongSwanListener);
            unbindService(this.mStrongSwanServiceConnection);
        }
    }

    @Override
    public void onProxyVPNServiceMessage(String message, String event) {
        // Proxy events matter for both the "plus" and "stunnel" services, which share this proxy
        // service.
        if (event.equals("EVENT_NOTCONNECTED") && (getLastService().toLowerCase().equals("plus") || getLastService().toLowerCase().equals("stunnel"))) {
            showNotConnected();
        }
    }

    @Override
    public void onResistanceServiceMessage(String message, String event) {
        // The resistance service backs only the "telegramproxy" choice.
        if (event.equals("EVENT_NOTCONNECTED") && getLastService().toLowerCase().equals("telegramproxy")) {
            showNotConnected();
        }
    }
}
