/*
 * Main screen that lets the user pick a service, then a country, then a server from the JSON
 * catalogue in StaticContext.Services, asks the system for VPN consent, and hands the chosen
 * server entry to one of several connection back ends. Choosing a service fills the country
 * spinner and choosing a country fills the server spinner; the connect button reads the server
 * selection only when it is clicked. onResume binds the proxy, resistance, OpenVPN and strongSwan
 * services and builds the OpenConnect connector, and onPause unbinds them. Each back end reports
 * through a callback, state listener or connector update, which either opens ConnectedActivity or
 * closes the connecting dialog with an error. mInitiated is shared by the strongSwan listener, the
 * connector and stopVPN.
 */
package com.gallevel;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import com.gallevel.Services.DigitalResistanceService;
import com.gallevel.Services.IDigitalResistanceService;
import com.gallevel.Services.IProxyVPNService;
import com.gallevel.Services.OpenVPN;
import com.gallevel.Services.ProxyVPNService;
import com.gallevel.Services.Strongswan;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.logic.VpnStateService;

public class MainActivity extends AppCompatActivity implements IDigitalResistanceService, IProxyVPNService {

    /**
     * Request code used for the system consent screen and also passed directly to onActivityResult
     * when consent already exists, so onActivityResult is the single path into connectVPN.
     */
    private static final int VPN_REQUEST = 16386;
    ImageView mMenuImage;
    PowerMenu mMenu;
    ProgressDialog mLoadingDialog;
    Button btnConnect;
    Spinner mServicesSpinner;
    Spinner mServersSpinner;
    Spinner mCountriesSpinner;
    /**
     * Key into StaticContext.Services, copied from the service spinner and also saved to
     * preferences, where getLastService reads it back.
     */
    String mServiceToConnect;
    /**
     * Lowercase ISO country code used as the key inside the selected service object; for example
     * "Germany" becomes "DE" and then "de".
     */
    String mCountryToConnect;
    /**
     * Server entry captured when connect is clicked, so later spinner changes do not affect an
     * attempt already started.
     */
    JSONObject mServerToConnect;
    private VPNConnector mCiscoConnector;
    private OpenVPNService mOpenVPNService;
    private DigitalResistanceService mDigitalResistanceService;
    private VpnStateService mStrongSwanVPNService;
    private ProxyVPNService mProxyService;
    ProgressDialog mConnectingDialog;
    /**
     * Set once a back end reports that it has started connecting, such as strongSwan CONNECTING or
     * connector status 4. A later disconnect is treated as a failed attempt only while this is
     * set. stopVPN and ShowConnectedActivity clear it.
     */
    boolean mInitiated = false;
    /**
     * Keeps the OpenVPN service so stopVPN can reach its management interface; connection progress
     * comes from the VpnStatus listener, not from this binding.
     */
    private ServiceConnection mOpenVPNConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mOpenVPNService = binder.getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mOpenVPNService = null;
        }
    };
    /**
     * Registering this activity as the callback is what makes onProxyVPNServiceMessage receive
     * success and error events.
     */
    private ServiceConnection mProxyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ProxyVPNService.LocalBinder binder = (ProxyVPNService.LocalBinder) service;
            mProxyService = binder.getService();
            mProxyService.registerCallback(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mProxyService.unregisterCallback();
            mProxyService = null;
        }
    };
    /**
     * Same pattern as the proxy binding; events arrive through onResistanceServiceMessage.
     */
    private ServiceConnection mDigitalResistanceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DigitalResistanceService.LocalBinder binder = (DigitalResistanceService.LocalBinder) service;
            mDigitalResistanceService = binder.getService();
            mDigitalResistanceService.registerCallback(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mDigitalResistanceService.unregisterCallback();
            mDigitalResistanceService = null;
        }
    };
    /**
     * VpnStatus is global, so success is accepted only when the last chosen service is "openvpn";
     * a connected report while another service is selected does not open the connected screen.
     */
    VpnStatus.StateListener mOpenVPNListener = ((state, logmessage, localizedResId, level) -> {
        if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED
                && getLastService().toLowerCase().equals("openvpn")) {
            ShowConnectedActivity();
        } else if (level == VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED
                || level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
            // Not-connected reports whose state is "NOPROCESS" leave the connecting dialog open;
            // any other state at these levels closes it, and that close is posted to the UI
            // thread.
            if (!state.equals("NOPROCESS")) {
                runOnUiThread(this::dismissConnecting);
            }
        }
        Log.d("OPENVPN", level.name());
    });
    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            Log.d("Strongswan", String.format("%s:%s", mStrongSwanVPNService.getState().toString(), mStrongSwanVPNService.getErrorState().toString()));
            Log.d("Strongswan", mStrongSwanVPNService.getProfile().getUUID().toString());
            // Success needs both CONNECTED and NO_ERROR. The listener is removed before navigating
            // so that later state changes cannot trigger a second navigation.
            if (mStrongSwanVPNService.getState() == VpnStateService.State.CONNECTED
                    && mStrongSwanVPNService.getErrorState().equals(VpnStateService.ErrorState.NO_ERROR)) {
                mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
                ShowConnectedActivity();

            } else if (mStrongSwanVPNService.getState() == VpnStateService.State.CONNECTING) {
                mInitiated = true;
            } else if (mStrongSwanVPNService.getState() == VpnStateService.State.DISABLED) {
                if (mInitiated) {
                    stopVPN();
                    onActivityResult(VPN_REQUEST, RESULT_OK, null);
                }
            }
        }
    };

    /**
     * Dialogs are dismissed before being dropped so their windows are not left attached to a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mStrongSwanVPNService != null) {
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
        }
        if (mMenu != null) {
            mMenu.dismiss();
        }
        mMenu = null;
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        mLoadingDialog = null;
        if (mConnectingDialog != null) {
            mConnectingDialog.dismiss();
        }
        mConnectingDialog = null;
        // onPause has usually unbound these already, so an unbind can throw; the single catch
        // swallows that, and any exception skips the unbinds after it.
        try {
            unbindService(mStrongSwanServiceConnection);
            unbindService(mProxyServiceConnection);
            unbindService(mDigitalResistanceConnection);
            unbindService(mOpenVPNConnection);
        } catch (Exception ignored) {
        }
    }

    private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mStrongSwanVPNService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If a tunnel is already up when the binding arrives, the activity goes straight to
            // the connected screen; the listener is registered in either case.
            mStrongSwanVPNService = ((VpnStateService.LocalBinder) service).getService();
            if (mStrongSwanVPNService != null) {
                if (mStrongSwanVPNService.getState().equals(VpnStateService.State.CONNECTED))
                    ShowConnectedActivity();
                mStrongSwanVPNService.registerListener(mStrongSwanListener);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mServicesSpinner = findViewById(R.id.spnServices);
        mServersSpinner = findViewById(R.id.spnServers);
        mCountriesSpinner = findViewById(R.id.spnCountries);
        mMenuImage = findViewById(R.id.imgMenu);

        // Item order matters: onMenuItemClickListener maps position 0 to change password and
        // position 1 to logout.
        mMenu = new PowerMenu.Builder(this)
                .addItem(new PowerMenuItem("Change Password", false))
                .addItem(new PowerMenuItem("Logout", false))
                .setAnimation(MenuAnimation.SHOWUP_TOP_LEFT)
                .setMenuRadius(10f)
                .setMenuShadow(10f)
                .setWidth(800)
                .setTextSize(18)
                .setTextColor(getResources().getColor(R.color.colorWhite))
                .setSelectedTextColor(getResources().getColor(R.color.colorWhite))
                .setMenuColor(getResources().getColor(R.color.colorPrimary))
                .setLifecycleOwner(this)
                .setOnMenuItemClickListener(onMenuItemClickListener())
                .build();

        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage("Loading");
        mLoadingDialog.setCancelable(false);


        btnConnect = findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener((view) -> {
            try {
                // The server index is the server spinner position, which matches the JSON array
                // index because bindServers builds the spinner from that same array in order. If
                // nothing is selected, the position is -1, the lookup throws, and the user sees
                // "Internal Error !".
                mServerToConnect = StaticContext.Services.getJSONObject(mServiceToConnect)
                        .getJSONArray(mCountryToConnect)
                        .getJSONObject(mServersSpinner.getSelectedItemPosition());
                // prepare returns an intent only when the user still has to grant VPN consent;
                // null means consent exists, so the result callback is invoked directly with
                // RESULT_OK.
                Intent intent = VpnService.prepare(getBaseContext());
                if (intent != null) {
                    startActivityForResult(intent, VPN_REQUEST);
                } else {
                    onActivityResult(VPN_REQUEST, RESULT_OK, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                DialogTools.showError(this, "Internal Error !", true);
            }
        });

        mMenuImage.setOnClickListener((view) -> {
            if (!isFinishing()) {
                mMenu.showAsAnchorLeftTop(view);
            }
        });
        mServicesSpinner.setOnItemSelectedListener(onServiceChanged());
        mCountriesSpinner.setOnItemSelectedListener(onCountriesChanged());
        mServicesSpinner.getBackground().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        mCountriesSpinner.getBackground().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        mServersSpinner.getBackground().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);

        // Any missing catalogue, for example after the process was restarted, sends the user back
        // to the splash screen, which finishes this activity; otherwise the screen is filled from
        // the catalogues.
        if (StaticContext.Settings == null
                || StaticContext.Services == null
                || StaticContext.User == null) {
            showSplashScreen();
        } else {
            bindData();
        }
    }

    /**
     * The choice is saved to preferences before the countries are rebuilt, because the OpenVPN
     * listener and the connector compare their events against this saved value.
     */
    private AdapterView.OnItemSelectedListener onServiceChanged() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mServiceToConnect = mServicesSpinner
                        .getItemAtPosition(i).toString();
                SharedPreferenceHelper.setSelectedService(MainActivity.this, mServiceToConnect);
                bindCountries(mServiceToConnect);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
    }

    /**
     * Reverse of getCountryName. It scans every ISO code and compares the English display name
     * without regard to case, so "germany" returns "DE". When no name matches it returns an empty
     * string, the later server lookup fails, and the server spinner is cleared.
     */
    public String getCountryCode(String countryName) {
        for (String iso : Locale.getISOCountries()) {
            Locale l = new Locale("", iso);
            if (l.getDisplayName(Locale.ENGLISH).toLowerCase().equals(countryName.toLowerCase()))
                return iso;
        }
        return "";
    }

    private AdapterView.OnItemSelectedListener onCountriesChanged() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner shows display names, so the name is turned back into a code and
                // lowercased before it is used as a catalogue key.
                mCountryToConnect = getCountryCode(mCountriesSpinner
                        .getItemAtPosition(i).toString()).toLowerCase();
                SharedPreferenceHelper.setSelectedCountry(MainActivity.this, mCountryToConnect);
                bindServers(mServiceToConnect, mCountryToConnect);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
    }

    /**
     * Names are added in array order so a spinner position equals a JSON index. A missing service,
     * country or "ServerName" throws and clears the adapter, leaving no server selected.
     */
    private void bindServers(String service, String country) {
        try {
            JSONArray servers = StaticContext.Services.getJSONObject(service).getJSONArray(country);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < servers.length(); i++) {
                names.add(servers.getJSONObject(i).getString("ServerName"));
            }
            String[] values = names.toArray(new String[0]);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item, values);
            dataAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mServersSpinner.setAdapter(dataAdapter);
        } catch (Exception ex) {
            mServersSpinner.setAdapter(null);
        }
    }

    /**
     * Upper-cases the key and returns its English country name; for example "de" gives "Germany".
     */
    String getCountryName(String v) {
        return new Locale("", v.toUpperCase()).getDisplayCountry(Locale.ENGLISH);
    }

    /**
     * One spinner entry per key of the service object, shown by country name. If the service
     * lookup throws, the previous country adapter is left in place.
     */
    private void bindCountries(String service) {
        try {
            Iterator<String> keys = StaticContext.Services.getJSONObject(service).keys();
            List<String> countries = new ArrayList<>();
            while (keys.hasNext()) {
                countries.add(getCountryName(keys.next()));
            }
            String[] values = countries.toArray(new String[0]);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item, values);
            dataAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mCountriesSpinner.setAdapter(dataAdapter);
        } catch (Exception ex) {

        }
    }

    void logout() {
        SharedPreferenceHelper.setLoggedOut(this);
        showSplashScreen();
    }

    /**
     * CLEAR_TASK with NEW_TASK removes the whole back stack, so back cannot return to this screen
     * after logout or a missing catalogue.
     */
    private void showSplashScreen() {
        Intent intent = new Intent(this, SplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The dialog is dismissed before finish so it is not leaked, and mInitiated is reset so a late
     * disconnect is not read as a failure.
     */
    private void ShowConnectedActivity() {
        dismissConnecting();
        mInitiated = false;
        Intent intent = new Intent(this, ConnectedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private OnMenuItemClickListener<PowerMenuItem> onMenuItemClickListener() {
        return (position, item) -> {
            mMenu.dismiss();
            if (position == 1) {
                logout();
            } else if (position == 0) {
                changePassword();
            }
        };
    }

    private void changePassword() {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivity(intent);
    }


    /**
     * Cancelling the connecting dialog aborts every back end, not only the one that was started.
     */
    private DialogInterface.OnCancelListener onCancelledConnection() {
        return (dialogInterface) -> {
            stopVPN();
            dialogInterface.dismiss();
        };
    }

    /**
     * Update and message checks run first, then the service spinner is filled, which starts the
     * country and server cascade.
     */
    void bindData() {
        checkUpdates();
        bindServices();
        bindUser();
        checkMessages();
    }

    /**
     * Any missing or non-numeric setting quietly skips the check. For example, AppVersion "122" is
     * greater than 121, so the dialog appears. With ForceUpdate "true" the dialog cannot be
     * cancelled, and its button opens AppUrl and then finishes the activity.
     */
    private void checkUpdates() {
        try {
            int version = Integer.valueOf(StaticContext.Settings.getString("AppVersion"));
            String url = StaticContext.Settings.getString("AppUrl");
            Boolean forceUpdate = Boolean.valueOf(StaticContext.Settings.getString("ForceUpdate"));
            // 121 is this build's version code
            if (121 < version) {
                DialogTools.showMessage(this, "Please update your application to the latest version"
                        , "New Update Available",
                        "Update",
                        ((dialogInterface, i) -> {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                            if (forceUpdate) {
                                dialogInterface.dismiss();
                                finish();
                            }
                        }), !forceUpdate);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Each MessageVersion is shown once. If "MESSAGE_VERSION" is stored as 3 and the setting says
     * 4, the message is shown and 4 is saved right away, whether or not the user acts on it.
     * Cancellability comes from "MessageCancellable".
     */
    void checkMessages() {
        try {
            if (StaticContext.Settings.getString("ShowMessage").equals("true")) {
                int version = Integer.valueOf(StaticContext.Settings.getString("MessageVersion")),
                        prevVersion = SharedPreferenceHelper.getSharedPreferenceInt(this,
                                "MESSAGE_VERSION", 0);
                if (version > prevVersion) {
                    DialogTools.showMessage(this,
                            StaticContext.Settings.getString("MessageText"),
                            StaticContext.Settings.getString("MessageTitle"),
                            StaticContext.Settings.getString("MessageAction"),
                            ((dialogInterface, i) -> {
                                HttpService.performAction(this, "MessageURL");
                            }),
                            Boolean.valueOf(StaticContext.Settings.getString("MessageCancellable")));

                    SharedPreferenceHelper.setSharedPreferenceInt(this, "MESSAGE_VERSION", version);
                }
            }
        } catch (Exception ex) {

        }
    }

    void bindUser() {
    }

    /**
     * Lists every service key and restores the previously saved choice by exact name; if that name
     * is absent, the spinner keeps its default position.
     */
    void bindServices() {
        String service = SharedPreferenceHelper.getSelectedService(this);
        Iterator<String> services = StaticContext.Services.keys();
        List<String> list = new ArrayList<String>();
        while (services.hasNext()) {
            list.add(services.next());
        }
        String[] values = list.toArray(new String[0]);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, values);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mServicesSpinner.setAdapter(dataAdapter);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(service)) {
                mServicesSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * mInitiated is cleared first, and each back end is stopped in its own try, so a back end that
     * is null or not bound does not stop the others from being torn down.
     */
    void stopVPN() {
        mInitiated = false;
        try {
            mStrongSwanVPNService.disconnect();
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
        } catch (Exception ignored) {
        }
        try {
            mProxyService.killProcesses();
            mProxyService.stopSelf();
        } catch (Exception ignored) {
        }
        try {
            mDigitalResistanceService.killProcesses();
            mDigitalResistanceService.stopSelf();
            stopService(new Intent(this, DigitalResistanceService.class));
        } catch (Exception ignored) {
        }
        try {
            mCiscoConnector.service.stopVPN(true);
            mCiscoConnector.service.stopSelf();
            mCiscoConnector.stop();
        } catch (Exception ignored) {
        }
        try {
            if (mOpenVPNService != null && mOpenVPNService.getManagement() != null) {
                mOpenVPNService.getManagement().stopVPN(false);
            }
        } catch (Exception ignored) {
        }
        // Marks the saved OpenVPN profile as disconnected and sends the disconnect action to its
        // service, in addition to stopping the management interface above.
        try {
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            stopService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * The downloaded text is parsed as an OpenVPN config, and the stored "USERNAME" and "PASSWORD"
     * are placed on the profile before connecting. A parse or connect failure shows an error,
     * stops every back end and closes both dialogs.
     */
    void onOpenVPNProfile(String profile) {
        Log.d("OpenVPN", "Profile Received");
        ByteArrayInputStream in = new ByteArrayInputStream(profile.getBytes());
        InputStreamReader inputStreamReader = new InputStreamReader(in);
        BufferedReader br = new BufferedReader(inputStreamReader);
        ConfigParser parser = new ConfigParser();
        try {
            parser.parseConfig(br);
            VpnProfile vpnProfile = parser.convertProfile();
            vpnProfile.mUsername = SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", "");
            vpnProfile.mPassword = SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", "");
            OpenVPN.Connect(this, "Smart Connection", vpnProfile);
        } catch (Exception ex) {
            DialogTools.showError(this, "Unable to parse vpn profile", true);
            stopVPN();
            if (mConnectingDialog != null) {
                mConnectingDialog.dismiss();
            }
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
        }
    }

    /**
     * Only "EVENT_SUCCESS" and "EVENT_ERROR" are handled; any other event is ignored, and the
     * message text is not used.
     */
    @Override
    public void onProxyVPNServiceMessage(String message, String event) {
        if (event.equals("EVENT_SUCCESS")) {
            ShowConnectedActivity();
        } else if (event.equals("EVENT_ERROR")) {
            dismissConnecting();
            DialogTools.showError(this, "Unable to establish VPN connection", true);
        }
    }

    @Override
    public void onResistanceServiceMessage(String message, String event) {
        if (event.equals("EVENT_SUCCESS")) {
            ShowConnectedActivity();
        } else if (event.equals("EVENT_ERROR")) {
            dismissConnecting();
            DialogTools.showError(this, "Unable to establish VPN connection", true);
        }
    }

    /**
     * Reads the service saved by the service spinner, so listeners match events against the most
     * recent choice.
     */
    private String getLastService() {
        return SharedPreferenceHelper.getSelectedService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding again on every resume pairs with the unbinds in onPause; BIND_AUTO_CREATE starts
        // each service if it is not running.
        bindService(new Intent(this, ProxyVPNService.class), mProxyServiceConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, DigitalResistanceService.class), mDigitalResistanceConnection, BIND_AUTO_CREATE);
        // A new connector is built on every resume because onPause unbinds the previous one.
        mCiscoConnector = new VPNConnector(this, false) {
            @Override
            public void onUpdate(OpenVpnService s) {
                int status = s.getConnectionState();
                Log.e("Status", String.valueOf(status));
                // Status updates are ignored unless "cisco" is the selected service.
                if (getLastService().toLowerCase().equals("cisco")) {
                    // 5: connected, 4: main loop running, 6: disconnected
                    if (status == 5) {
                        ShowConnectedActivity();
                    } else if (status == 4) {
                        mInitiated = true;
                    } else if (status == 6) {
                        if (mInitiated) {
                            // The failure handling is posted to the UI thread because it closes a
                            // dialog and shows a new one.
                            runOnUiThread(() -> {
                                dismissConnecting();
                                DialogTools.showError(
                                        MainActivity.this,
                                        "Unable to connect to the selected server",
                                        true
                                );
                                stopVPN();
                            });
                        }
                    }
                }
            }
        };
        VpnStatus.addStateListener(mOpenVPNListener);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, mOpenVPNConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, VpnStateService.class),
                mStrongSwanServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Callbacks are removed before unbinding so the services stop calling into a paused
            // activity.
            if (mProxyService != null) mProxyService.unregisterCallback();
            unbindService(mProxyServiceConnection);
        } catch (Exception ignored) {
        }
        try {
            if (mDigitalResistanceService != null) mDigitalResistanceService.unregisterCallback();
            unbindService(mDigitalResistanceConnection);
        } catch (Exception ignored) {
        }
        if (mCiscoConnector.service != null) {
            Log.d("TAG", String.valueOf(mCiscoConnector.service.getConnectionState()));
        }
        mCiscoConnector.unbind();
        try {
            unbindService(mOpenVPNConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            VpnStatus.removeStateListener(mOpenVPNListener);
        } catch (Exception ignored) {
        }
        // strongSwan is unbound only once its binding has arrived, which is when the field becomes
        // non-null.
        if (mStrongSwanVPNService != null) {
            unbindService(mStrongSwanServiceConnection);
        }
    }

    /**
     * OkHttp calls these methods on a background thread, so every dialog change is posted with
     * runOnUiThread. The body is read here, and a non-200 code or a read failure produces the same
     * error.
     */
    private Callback getOpenVPNCallback() {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                runOnUiThread(() -> {
                    dismissConnecting();
                    DialogTools.showError(
                            MainActivity.this,
                            "Unable to retrieve vpn profile",
                            true
                    );
                });

            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 200) {
                        String profile = response.body().string();
                        runOnUiThread(() -> onOpenVPNProfile(profile));
                    } else {
                        runOnUiThread(() -> {
                            dismissConnecting();
                            DialogTools.showError(
                                    MainActivity.this,
                                    "Unable to retrieve vpn profile",
                                    true
                            );
                        });
                    }
                } catch (Exception ex) {
                    runOnUiThread(() -> {
                        dismissConnecting();
                        DialogTools.showError(
                                MainActivity.this,
                                "Unable to retrieve vpn profile",
                                true
                        );
                    });
                }
            }
        };
    }

    /**
     * The connection time is saved before dispatching. The service name is matched in lowercase,
     * and an unknown name does nothing. A missing JSON field or a non-numeric "Port" goes to the
     * catch, which closes any dialog already shown.
     */
    private void connectVPN(String service, JSONObject server) {
        SharedPreferenceHelper.setConnectionTime(this);
        try {
            switch (service.toLowerCase()) {
                case "telegramproxy": {
                    // Port is stored as a string; "443" parses to 443, while "abc" throws
                    // NumberFormatException and takes the error path.
                    connectTgProxy(server.getString("Address"), Integer.valueOf(server.getString("Port")));
                    break;
                }
                case "plus": {
                    connectProxyVPN(ProxyVPNService.ServiceKeys.MODE_SHADOWSOCKSR, server);
                    break;
                }
                case "stunnel": {
                    connectProxyVPN(ProxyVPNService.ServiceKeys.MODE_STUNNEL, server);
                    break;
                }
                case "openvpn": {
                    connectOpenVPN(server.getString("ProfileUrl"));
                    break;
                }
                case "cisco": {
                    connectCisco(server.getString("Address"));
                    break;
                }
                case "ikev2": {
                    connectIKEv2(server.getString("Address"));
                    break;
                }
            }
        } catch (Exception ex) {
            dismissConnecting();
            DialogTools.showError(this, "Internal Error !", true);
        }
    }

    /**
     * Uses the resistance service in "CONNECT_STUNNEL" mode with the stored credentials; the
     * result arrives through onResistanceServiceMessage.
     */
    private void connectTgProxy(String address, int port) {
        showConnecting();
        Intent intent = new Intent(this, DigitalResistanceService.class);
        intent.putExtra("EVENT_KEY", "CONNECT");
        intent.putExtra("MODE_KEY", "CONNECT_STUNNEL");
        intent.putExtra("REMOTE_SERVER", address);
        intent.putExtra("REMOTE_PORT", port);
        intent.putExtra("LOCAL_USERNAME", SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));
        intent.putExtra("LOCAL_PASSWORD", SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", ""));
        startService(intent);
    }

    /**
     * The dialog is shown before any field is read, so a missing field throws to connectVPN, whose
     * catch closes it. ShadowsocksR mode sends server-side cipher, protocol and obfs settings; the
     * other mode sends the stored local credentials.
     */
    private void connectProxyVPN(String mode, JSONObject server) throws JSONException {
        showConnecting();
        Intent intent = new Intent(this, ProxyVPNService.class);
        intent.putExtra(ProxyVPNService.ServiceKeys.EVENT_KEY, ProxyVPNService.ServiceKeys.EVENT_CONNECT);
        intent.putExtra(ProxyVPNService.ServiceKeys.MODE_KEY, mode);
        intent.putExtra(ProxyVPNService.ServiceKeys.REMOTE_SERVER, server.getString("Address"));
        intent.putExtra(ProxyVPNService.ServiceKeys.REMOTE_PORT, Integer.valueOf(server.getString("Port")));
        if (mode.equals(ProxyVPNService.ServiceKeys.MODE_SHADOWSOCKSR)) {
            intent.putExtra(ProxyVPNService.ServiceKeys.REMOTE_PASSWORD, server.getString("Password"));
            intent.putExtra(ProxyVPNService.ServiceKeys.REMOTE_ENCRYPTION, server.getString("Encryption"));
            intent.putExtra(ProxyVPNService.ServiceKeys.REMOTE_PROTOCOL, server.getString("Protocol"));
            intent.putExtra(ProxyVPNService.ServiceKeys.REMOTE_PROTOCOL_PARAM, server.getString("ProtocolParam"));
            intent.putExtra(ProxyVPNService.ServiceKeys.REMOTE_OBFS, server.getString("Obfs"));
            intent.putExtra(ProxyVPNService.ServiceKeys.REMOTE_OBFS_PARAM, server.getString("ObfsParam"));
        } else {
            intent.putExtra(ProxyVPNService.ServiceKeys.LOCAL_USERNAME, SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));
            intent.putExtra(ProxyVPNService.ServiceKeys.LOCAL_PASSWORD, SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", ""));
        }
        startService(intent);
    }

    /**
     * Downloads the profile asynchronously; the next step is onOpenVPNProfile, called on the UI
     * thread by the callback.
     */
    private void connectOpenVPN(String url) {
        showConnecting();
        Request request = new Request.Builder().url(url).build();
        HttpService.getHttpClientClearText().newCall(request).enqueue(getOpenVPNCallback());
    }

    /**
     * Creates a profile for the address and passes its UUID to the permission activity under the
     * package-name-prefixed key; progress arrives in mCiscoConnector.onUpdate.
     */
    private void connectCisco(String address) {
        showConnecting();
        app.openconnect.VpnProfile profile = app.openconnect.core.ProfileManager.create(address);
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Needs the strongSwan binding from onResume; if that is still null, it throws to the error
     * path. The listener is registered before connect so that no early state change is missed.
     */
    private void connectIKEv2(String address) {
        try {
            Bundle bundle = Strongswan.createProfile(this,
                    SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""),
                    SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", ""),
                    address);
            if (mStrongSwanVPNService == null) {
                throw new Exception("Unknown Service");
            } else {
                mStrongSwanVPNService.registerListener(mStrongSwanListener);
                mStrongSwanVPNService.connect(bundle, true);
                showConnecting();
            }
        } catch (Exception ex) {
            dismissConnecting();
            DialogTools.showError(this, "Unable to create vpn profile", true);
        }
    }

    /**
     * Denied consent, or any other request code, does nothing and shows no dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == VPN_REQUEST) {
            connectVPN(mServiceToConnect, mServerToConnect);
        }
    }

    /**
     * The dialog is created once and reused, with its cancel listener tied to stopVPN; onDestroy
     * discards it. It is not shown while the activity is finishing.
     */
    void showConnecting() {

        if (mConnectingDialog == null) {
            mConnectingDialog = new ProgressDialog(this, R.style.GalleVelProgressDialog);
            mConnectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mConnectingDialog.setCancelable(true);
            mConnectingDialog.setOnCancelListener(onCancelledConnection());
            mConnectingDialog.setMessage("Connecting To Service...");
        }
        if (!isFinishing()) {
            mConnectingDialog.show();
        }
    }

    /**
     * Skipped while finishing; ShowConnectedActivity calls this before finish, so the dialog is
     * still dismissed there.
     */
    void dismissConnecting() {
        if (mConnectingDialog != null) {
            if (!isFinishing()) {
                mConnectingDialog.dismiss();
            }
        }
    }
}
