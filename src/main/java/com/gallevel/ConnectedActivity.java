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
    Handler mDurationTimer = new Handler();
    private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            ConnectedActivity.this.mStrongSwanVPNService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ConnectedActivity.this.mStrongSwanVPNService = ((VpnStateService.LocalBinder) service).getService();
            if (ConnectedActivity.this.mStrongSwanVPNService == null || ConnectedActivity.this.mStrongSwanVPNService.getState().equals(VpnStateService.State.DISABLED)) {
                if (ConnectedActivity.this.getLastService().toLowerCase().equals("ikev2")) {
                    ConnectedActivity.this.showNotConnected();
                    return;
                }
                return;
            }
            ConnectedActivity.this.mStrongSwanVPNService.registerListener(ConnectedActivity.this.mStrongSwanListener);
        }
    };
    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            Log.d("Strongswan", String.format("%s:%s", ConnectedActivity.this.mStrongSwanVPNService.getState().toString(), ConnectedActivity.this.mStrongSwanVPNService.getErrorState().toString()));
            if (ConnectedActivity.this.getLastService().toLowerCase().equals("ikev2") && ConnectedActivity.this.mStrongSwanVPNService.getState().equals(VpnStateService.State.DISABLED)) {
                ConnectedActivity.this.showNotConnected();
            }
        }
    };
    private ServiceConnection mProxyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            ProxyVPNService.LocalBinder localBinder = (ProxyVPNService.LocalBinder) binder;
            ConnectedActivity.this.mProxyService = localBinder.getService();
            ConnectedActivity.this.mProxyService.registerCallback(ConnectedActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            ConnectedActivity.this.mProxyService.unregisterCallback();
            ConnectedActivity.this.mProxyService = null;
        }
    };
    private ServiceConnection mDigitalResistanceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            DigitalResistanceService.LocalBinder localBinder = (DigitalResistanceService.LocalBinder) binder;
            ConnectedActivity.this.mDigitalResistanceService = localBinder.getService();
            ConnectedActivity.this.mDigitalResistanceService.registerCallback(ConnectedActivity.this);
            if (ConnectedActivity.this.mDigitalResistanceService.isConnected()) {
                DialogTools.showMessage(ConnectedActivity.this, "Tap on Configure proxy to set proxy for your telegram", "Telegram Proxy", "Configure Proxy", (dialog, which) -> {
                    Intent myIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://t.me/socks?server=127.0.0.1&port=8000"));
                    ConnectedActivity.this.startActivity(myIntent);
                }, true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            ConnectedActivity.this.mDigitalResistanceService.unregisterCallback();
            ConnectedActivity.this.mDigitalResistanceService = null;
        }
    };
    VpnStatus.StateListener stateListener = (String state, String logMessage, int localizedResId, VpnStatus.ConnectionStatus level) -> {
        if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED && getLastService().toLowerCase().equals("openvpn")) {
            showNotConnected();
        }
    };
    Runnable onTimerTick = new Runnable() {
        @Override
        public void run() {
            ConnectedActivity.this.mDuration.setText(SharedPreferenceHelper.getConnectionTime(ConnectedActivity.this));
            ConnectedActivity.this.mDurationTimer.postDelayed(this, 100L);
        }
    };
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            OpenVPNService.LocalBinder binds = (OpenVPNService.LocalBinder) binder;
            ConnectedActivity.this.mService = binds.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            ConnectedActivity.this.mService = null;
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
        Locale loc = new Locale("", countryCode);
        String countryName = loc.getDisplayCountry(Locale.ENGLISH);
        this.mCountry.setText(countryName);
        this.mDisconnectButton.setOnClickListener(l -> {
            stopVPN();
        });
        this.mDurationTimer.postDelayed(this.onTimerTick, 100L);
        try {
            if (StaticContext.User.getString("ExpiryDate").equals("null")) {
                throw new Exception("Null Value");
            }
            String date = StaticContext.User.getString("ExpiryDate").split(" ")[0];
            PersianDateFormat pdformater1 = new PersianDateFormat("Y/m/d");
            PersianDate pdate = pdformater1.parseGrg(date, "yyyy-MM-dd");
            this.mExpireDate.setText(String.format(Locale.ENGLISH, "%d-%02d-%02d", Integer.valueOf(pdate.getShYear()), Integer.valueOf(pdate.getShMonth()), Integer.valueOf(pdate.getShDay())));
        } catch (Exception e) {
            this.mExpireDate.setText("Not Available");
        }
    }

    void stopVPN() {
        try {
            this.mStrongSwanVPNService.disconnect();
            this.mStrongSwanVPNService.unregisterListener(this.mStrongSwanListener);
        } catch (Exception e) {
        }
        try {
            this.mDigitalResistanceService.killProcesses();
            this.mDigitalResistanceService.stopSelf();
            stopService(new Intent(this, DigitalResistanceService.class));
        } catch (Exception e2) {
        }
        try {
            this.mProxyService.killProcesses();
            this.mProxyService.stopSelf();
        } catch (Exception e3) {
        }
        try {
            this.mConn.stop();
            this.mConn.service.stopVPN();
        } catch (Exception e4) {
        }
        try {
            if (this.mService != null && this.mService.getManagement() != null) {
                this.mService.getManagement().stopVPN(false);
            }
        } catch (Exception e5) {
        }
        try {
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            stopService(intent);
        } catch (Exception e6) {
        }
        showNotConnected();
    }

    private void showNotConnected() {
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(335544320);
        startActivity(intent);
        finish();
    }

    private String getLastService() {
        return SharedPreferenceHelper.getSelectedService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindService(new Intent(this, ProxyVPNService.class), this.mProxyServiceConnection, 1);
        bindService(new Intent(this, DigitalResistanceService.class), this.mDigitalResistanceConnection, 1);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, this.mConnection, 1);
        this.mDurationTimer.postDelayed(this.onTimerTick, 100L);
        this.mConn = new VPNConnector(this, false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                if (service.getConnectionState() == 6 && ConnectedActivity.this.getLastService().toLowerCase().equals("cisco")) {
                    ConnectedActivity.this.showNotConnected();
                }
            }
        };
        try {
            if (VpnStatus.mLastLevel == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                if (getLastService().toLowerCase().equals("openvpn") || getLastService().toLowerCase().equals("sslvpn")) {
                    showNotConnected();
                }
            }
            VpnStatus.addStateListener(this.stateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        bindService(new Intent(this, VpnStateService.class), this.mStrongSwanServiceConnection, 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (this.mProxyService != null) this.mProxyService.unregisterCallback();
            unbindService(this.mProxyServiceConnection);
        } catch (Exception e) {
        }
        try {
            if (this.mDigitalResistanceService != null) this.mDigitalResistanceService.unregisterCallback();
            unbindService(this.mDigitalResistanceConnection);
        } catch (Exception e2) {
        }
        this.mDurationTimer.removeCallbacks(this.onTimerTick);
        try {
            VpnStatus.removeStateListener(this.stateListener);
        } catch (Exception e3) {
        }
        try {
            this.mConn.unbind();
        } catch (Exception e4) {
        }
        try {
            unbindService(this.mConnection);
        } catch (Exception e5) {
        }
        if (this.mStrongSwanVPNService != null) {
            this.mStrongSwanVPNService.unregisterListener(this.mStrongSwanListener);
            unbindService(this.mStrongSwanServiceConnection);
        }
    }

    @Override
    public void onProxyVPNServiceMessage(String arg0, String arg1) {
        if (arg1.equals("EVENT_NOTCONNECTED") && (getLastService().toLowerCase().equals("plus") || getLastService().toLowerCase().equals("stunnel"))) {
            showNotConnected();
        }
    }

    @Override
    public void onResistanceServiceMessage(String arg0, String arg1) {
        if (arg1.equals("EVENT_NOTCONNECTED") && getLastService().toLowerCase().equals("telegramproxy")) {
            showNotConnected();
        }
    }
}
