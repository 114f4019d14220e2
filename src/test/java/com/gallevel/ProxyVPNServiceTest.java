/*
 * Checks two daemon modes of the proxy VPN service under Robolectric. Each test signs in through
 * Host, connects with a service name, runs the started services and waits for ConnectedActivity.
 * It then reads the configuration files in the app's files directory and the logged command lines.
 * ShadowBuilder records routes and hands out a temporary file as the tun, and ShadowLocalSocket
 * records the socket address and the descriptors sent over it. Both keep their records in static
 * lists, which connect clears before each run.
 */
package com.gallevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.gallevel.Services.ProxyVPNService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProxyVPNServiceTest.ShadowBuilder.class, ProxyVPNServiceTest.ShadowLocalSocket.class})
public class ProxyVPNServiceTest {
    /** Android's part of VpnService.Builder that Robolectric lacks: it takes addresses and gives a tun. */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        /**
         * Each route as address/prefix, in the order the service added them.
         */
        static final List<String> routes = new ArrayList<>();
        /**
         * The real builder, returned from each method so chained builder calls keep working.
         */
        @RealObject
        VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            // Addresses and DNS servers are accepted and not recorded.
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            routes.add(address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // A temporary file opened read-write serves as the tun descriptor.
            File tun = File.createTempFile("tun", null);
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** tun2socks' end of the Unix socket, which takes the tun descriptor. */
    @Implements(LocalSocket.class)
    public static class ShadowLocalSocket {
        /**
         * Name of the last address connected to; static so a test can read it after the service
         * ran.
         */
        static String address;
        /**
         * Every descriptor sent over any socket until cleared.
         */
        static final List<FileDescriptor> received = new ArrayList<>();

        @Implementation
        protected void connect(LocalSocketAddress endpoint) {
            address = endpoint.getName();
        }

        @Implementation
        protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
            received.addAll(Arrays.asList(fds));
        }

        @Implementation
        protected OutputStream getOutputStream() {
            // Anything written to the socket goes to a fresh buffer that nothing reads.
            return new ByteArrayOutputStream();
        }
    }

    static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    private static MainActivity connect(String service) throws Exception {
        // The shadows' records are static, so they are cleared first to hold only this run's
        // values.
        ShadowBuilder.routes.clear();
        ShadowLocalSocket.received.clear();
        MainActivity main = Host.signIn();
        Host.connect(main, service);
        // The service only acts on its start intent once this hands it over; ConnectedActivity
        // must follow.
        Host.runStartedServices();
        Host.follow(ConnectedActivity.class);
        return main;
    }

    private static String logs() {
        StringBuilder logs = new StringBuilder();
        // Joins every logged message, one per line, so tests can search for the command lines the
        // service logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) logs.append(item.msg).append('\n');
        return logs.toString();
    }

    @Test
    public void stunnelModeStartsItsDaemonsAndEndsWhenTheyAreKilled() throws Exception {
        String files = connect("Stunnel").getFilesDir().getPath();
        // Stunnel mode must listen on local port 8093 and connect to the chosen server on port
        // 443.
        assertTrue(read(new File(files), "stunnel-vpn.conf")
                .contains("accept = 127.0.0.1:8093\nconnect = stunnel-gb.gallevel.example:443\n"));
        assertTrue(read(new File(files), "pdnsd-vpn.conf").contains("server_port = 8053;"));
        assertTrue(logs().contains("/libstunnel.so " + files + "/stunnel-vpn.conf"));
        assertTrue(logs().contains("/libpdnsd.so -c " + files + "/pdnsd-vpn.conf"));
        assertTrue(logs().contains("--socks-server-addr 127.0.0.1:5080"));
        // Exactly one route, the default one, so all traffic goes into the tun.
        assertEquals(Arrays.asList("0.0.0.0/0"), ShadowBuilder.routes);
        // The socket must be the sock_file in the app's files directory.
        assertEquals(files + "/sock_file", ShadowLocalSocket.address);
        // One descriptor, the tun, must be passed over the socket.
        assertEquals(1, ShadowLocalSocket.received.size());
        // Waits for the SOCKS port to open rather than asserting at once.
        Host.idle(() -> Host.listening(5080));

        ((ProxyVPNService) Host.services.get(ProxyVPNService.class)).killProcesses();
        Host.follow(MainActivity.class);
        assertFalse(Host.listening(5080));
    }

    @Test
    public void shadowsocksRModeWritesTheServersSettings() throws Exception {
        // Connecting to Plus must write ssr-vpn.conf as JSON with the chosen server's settings.
        File files = connect("Plus").getFilesDir();
        JSONObject daemon = new JSONObject(read(files, "ssr-vpn.conf"));
        assertEquals("plus-nl.gallevel.example", daemon.getString("server"));
        assertEquals(8388, daemon.getInt("server_port"));
        assertEquals(5080, daemon.getInt("local_port"));
        assertEquals("plus-secret", daemon.getString("password"));
        assertEquals("aes-256-cfb", daemon.getString("method"));
        assertEquals("auth_sha1_v4", daemon.getString("protocol"));
        // An empty protocol parameter is still present as a string key.
        assertEquals("", daemon.getString("protocol_param"));
        assertEquals("http_simple", daemon.getString("obfs"));
        assertEquals("cdn.gallevel.example", daemon.getString("obfs_param"));
        // A second config listens on 7053, and pdnsd must forward to that port.
        assertEquals(7053, new JSONObject(read(files, "ssr-tunnel.conf")).getInt("local_port"));
        assertTrue(read(files, "pdnsd-vpn.conf").contains("port = 7053;"));
        // In this mode nothing is left listening on port 5080.
        assertFalse(Host.listening(5080));
    }
}
