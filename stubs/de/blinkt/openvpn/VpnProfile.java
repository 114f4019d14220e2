// Stand-in for the OpenVPN engine (de.blinkt.openvpn), a whole VPN engine with native code that
// is not served anywhere: an OpenVPN profile, with the fields that the app and ConfigParser use.
package de.blinkt.openvpn;

public class VpnProfile {
    public String mName;
    public String mServerName;
    public String mServerPort = "1194";
    public String mUsername;
    public String mPassword;
}
