/*
 * Robolectric tests that sign in against the stub server through Host, pick each VPN engine on the
 * main screen and check what that engine was given and which screen follows. The cases cover an
 * OpenVPN profile's fields, Cisco through OpenConnect's permission screen and IKEv2 through
 * strongSwan's state service. Others cover the error dialogs for a profile that doesn't parse, a
 * profile URL that answers an error and an engine that can't be bound. Host, StaticContext and
 * ProfileManager hold static state, so several tests reset or overwrite what they depend on before
 * using it.
 */
package com.gallevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;

import de.blinkt.openvpn.core.ProfileManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.logic.VpnStateService;

@RunWith(RobolectricTestRunner.class)
public class EnginesTest {
    private static String text(ConnectedActivity connected, int id) {
        return ((TextView) connected.findViewById(id)).getText().toString();
    }

    private static String error() throws InterruptedException {
        // Waits until some dialog exists, then reads the latest one's message through SignInTest's
        // helper.
        Host.idle(() -> ShadowDialog.getLatestDialog() != null);
        return SignInTest.message(ShadowDialog.getLatestDialog());
    }

    @Test
    public void openVPNConnectsWithTheServersProfile() throws Exception {
        // Clears any connected profile left by an earlier test, so the wait below ends only once
        // this connect has registered one.
        ProfileManager.setConntectedVpnProfileDisconnected(Host.app());
        Host.connect(Host.signIn(), "OpenVPN");
        Host.idle(() -> ProfileManager.getConnectedVpnProfile() != null);
        de.blinkt.openvpn.VpnProfile profile = ProfileManager.getConnectedVpnProfile();
        assertEquals("ovpn-us1.gallevel.example", profile.mServerName);
        assertEquals("demo", profile.mUsername);
        assertEquals("demo1234", profile.mPassword);
        Host.runStartedServices();
        ConnectedActivity connected = Host.follow(ConnectedActivity.class);
        connected.findViewById(R.id.btnDisconnect).performClick();
        Host.follow(MainActivity.class);
    }

    @Test
    public void openVPNProfileThatDoesNotParse() throws Exception {
        MainActivity main = Host.signIn();
        // Passed to the main screen directly, bypassing the server, as a config of just three
        // directives, which the expected dialog shows is rejected.
        main.onOpenVPNProfile("client\ndev tun\nproto udp\n");
        assertEquals("Unable to parse vpn profile", error());
    }

    @Test
    public void openVPNProfileUrlThatAnswersAnError() throws Exception {
        MainActivity main = Host.signIn();
        // Points the first us server of the OpenVPN service at a profile URL that answers an
        // error. The edit holds only until the next sign-in replaces Services.
        StaticContext.Services.getJSONObject("OpenVPN").getJSONArray("us").getJSONObject(0)
                .put("ProfileUrl", "http://127.0.0.1:18080/Profiles/missing.ovpn");
        Host.connect(main, "OpenVPN");
        assertEquals("Unable to retrieve vpn profile", error());
    }

    @Test
    public void ciscoConnectsAndDisconnects() throws Exception {
        MainActivity main = Host.signIn();
        Host.connect(main, "Cisco");
        GrantPermissionsActivity grant = Host.follow(GrantPermissionsActivity.class);
        // Grants the VPN permission on OpenConnect's screen, which must then finish itself.
        Host.grantVpn(grant);
        assertTrue(grant.isFinishing());
        Host.runStartedServices();
        ConnectedActivity connected = Host.follow(ConnectedActivity.class);
        OpenVpnService service = (OpenVpnService) Host.services.get(OpenVpnService.class);
        assertEquals(OpenVpnService.CONNECTED, service.getConnectionState());
        connected.findViewById(R.id.btnDisconnect).performClick();
        Host.follow(MainActivity.class);
        // The same service instance, read before disconnecting, has to reach DISCONNECTED
        // afterwards.
        assertEquals(OpenVpnService.DISCONNECTED, service.getConnectionState());
    }

    @Test
    public void ikev2ConnectsAndTheConnectedScreenShowsTheAccount() throws Exception {
        MainActivity main = Host.signIn();
        // One profile is stored first, and exactly one is expected afterwards. So the connect
        // reuses the stored profile instead of adding one, and the engine runs with its UUID.
        new VpnProfileDataSource(main).open().insertProfile(new VpnProfile());
        Host.connect(main, "IKEv2");
        ConnectedActivity connected = Host.follow(ConnectedActivity.class);
        VpnStateService service = (VpnStateService) Host.services.get(VpnStateService.class);
        List<VpnProfile> stored = new VpnProfileDataSource(main).open().getAllVpnProfiles();
        assertEquals(1, stored.size());
        assertEquals(stored.get(0).getUUID(), service.getProfile().getUUID());
        assertEquals("demo", text(connected, R.id.txtUsername));
        // On this screen txtUserSince shows the chosen service's name.
        assertEquals("IKEv2", text(connected, R.id.txtUserSince));
        assertEquals("Sweden", text(connected, R.id.txtCountry));
        assertEquals("1405-01-01", text(connected, R.id.txtExpireDate));
        // The duration counts only the seconds since connecting, so any 00:00:0x value passes.
        assertTrue(text(connected, R.id.txtDuration).matches("00:00:0\\d"));
    }

    @Test
    public void ikev2ReconnectsAfterADropAndAPausedConnectedScreenIgnoresTheEngine() throws Exception {
        MainActivity main = Host.signIn();
        VpnStateService service = (VpnStateService) Host.services.get(VpnStateService.class);
        // A one-element array lets the lambda set a flag. The listener drops only the first
        // CONNECTING state, which forces the reconnect the test is named for.
        boolean[] dropped = {false};
        service.registerListener(() -> {
            if (!dropped[0] && service.getState() == VpnStateService.State.CONNECTING) {
                dropped[0] = true;
                service.disconnect();
            }
        });
        Host.connect(main, "IKEv2");
        Host.idle(() -> shadowOf(Host.app()).peekNextStartedActivity().getComponent() != null);
        assertTrue(dropped[0]);
        // Builds the connected screen and pauses it, then clears the started activities so that
        // any later start would show up.
        ActivityController<ConnectedActivity> connected = Robolectric.buildActivity(ConnectedActivity.class,
                shadowOf(Host.app()).getNextStartedActivity()).setup().pause();
        shadowOf(Host.app()).clearNextStartedActivities();
        // A disconnect while the screen is paused must start nothing. After resuming, the screen
        // goes back to MainActivity.
        service.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        connected.resume();
        Host.follow(MainActivity.class);
    }

    @Test
    public void ikev2WithoutTheEngineBound() throws Exception {
        // Makes binding to VpnStateService fail, so the IKEv2 connect can't reach the engine and
        // the profile error dialog appears.
        shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), VpnStateService.class));
        Host.connect(Host.signIn(), "IKEv2");
        assertEquals("Unable to create vpn profile", error());
    }

    @Test
    public void expiryDateInThePersianCalendarOrNotAvailable() throws Exception {
        Host.signIn();
        // Each pair holds a stored ExpiryDate and the text expected on screen. A Gregorian
        // date-time maps to its Persian-calendar date, and the string null maps to Not Available.
        // Each pair builds a fresh connected screen.
        for (String[] expiry : new String[][]{{"2026-03-20 23:59:59", "1404-12-29"}, {"null", "Not Available"}}) {
            StaticContext.User.put("ExpiryDate", expiry[0]);
            ConnectedActivity connected = Robolectric.buildActivity(ConnectedActivity.class).setup().get();
            assertEquals(expiry[1], text(connected, R.id.txtExpireDate));
        }
    }
}
