/*
 * Tests the Telegram proxy mode, in which the connected app accepts SOCKS on port 8000 and reaches
 * targets through an HTTP CONNECT proxy on stunnel's accept port, sending the signed-in user's
 * name and password as Basic proxy authorization. serve gives each accepted connection its own
 * thread. httpProxy builds on it to log each CONNECT request into mProxyRequests and, on a 200
 * status, relay bytes both ways. socksConnect performs the minimal SOCKS5 client handshake. The
 * tests cover a round trip and disconnect, cancelling while connecting, and the failure reply when
 * the upstream is closed or refuses.
 */
package com.gallevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.gallevel.Services.DigitalResistanceService;
import com.valrotra.sourceforge.jsocks.protocol.InetRange;
import com.valrotra.sourceforge.jsocks.protocol.ProxyServer;
import com.valrotra.sourceforge.jsocks.server.IdentAuthenticator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TelegramProxyTest {
    /**
     * Every header block the fake proxies received; copy-on-write because handler threads add
     * while the test thread reads.
     */
    private final List<String> mProxyRequests = new CopyOnWriteArrayList<>();

    /** Serves on port with each connection handed to handler, until closed. */
    static ServerSocket serve(int port, Handler handler) throws IOException {
        // Backlog 5, bound to loopback only; port 0 picks a free port, read back with
        // getLocalPort.
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                // Loops until closing the server makes accept throw, which is how
                // try-with-resources stops it.
                while (true) {
                    Socket client = server.accept();
                    new Thread(() -> {
                        // Each client gets its own thread and is closed when the handler returns
                        // or throws; I/O errors are dropped.
                        try (Socket socket = client) {
                            handler.handle(socket);
                        } catch (IOException ignored) {
                        }
                    }).start();
                }
            } catch (IOException ignored) {
            }
        }).start();
        return server;
    }

    interface Handler {
        void handle(Socket socket) throws IOException;
    }

    /** An HTTP proxy that answers CONNECT with status, and with 200 tunnels to the target. */
    ServerSocket httpProxy(int port, String status) throws IOException {
        return serve(port, client -> {
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            InputStream in = client.getInputStream();
            while (!request.toString().endsWith("\r\n\r\n")) request.write(in.read());
            mProxyRequests.add(request.toString());
            client.getOutputStream().write(("HTTP/1.0 " + status + "\r\n\r\n").getBytes());
            Matcher target = Pattern.compile("CONNECT (.+):(\\d+) ").matcher(request.toString());
            // Only a 200 status tunnels; otherwise the connection closes after the status line.
            if (status.startsWith("200") && target.find()) {
                try (Socket upstream = new Socket(target.group(1), Integer.parseInt(target.group(2)))) {
                    // Client-to-target copying runs on a second thread while this one copies
                    // target to client; closing upstream when this copy ends stops both.
                    new Thread(() -> transfer(in, upstream)).start();
                    upstream.getInputStream().transferTo(client.getOutputStream());
                }
            }
        });
    }

    private static void transfer(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    /** SOCKS5 greeting and CONNECT to 127.0.0.1:port; the reply's code. */
    static int socksConnect(Socket socks, int port) throws IOException {
        // SOCKS version 5 offering one method, 0, no authentication.
        socks.getOutputStream().write(new byte[]{5, 1, 0});
        // Byte 1 of the server's choice must be method 0.
        assertEquals(0, socks.getInputStream().readNBytes(2)[1]);
        socks.getOutputStream().write(new byte[]{5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
        // An IPv4 reply is 10 bytes; byte 1 is the reply code, 0 meaning success.
        return socks.getInputStream().readNBytes(10)[1];
    }

    @Test
    public void connectReachesATargetThroughTheSocksServerAndDisconnects() throws Exception {
        MainActivity main = Host.signIn();
        Host.connect(main, "TelegramProxy");
        Host.runStartedServices();
        ConnectedActivity connected = Host.follow(ConnectedActivity.class);
        assertEquals("Tap on Configure proxy to set proxy for your telegram",
                SignInTest.message(ShadowDialog.getLatestDialog()));

        // The stunnel config for this mode names the chosen server and a local accept port; the
        // fake proxy takes that port in stunnel's place.
        String stunnel = new String(Files.readAllBytes(new File(main.getFilesDir(), "stunnel-resistance.conf").toPath()));
        assertTrue(stunnel, stunnel.contains("connect = tg-de.gallevel.example:443"));
        Matcher accept = Pattern.compile("accept = 127.0.0.1:(\\d+)").matcher(stunnel);
        assertTrue(accept.find());
        // An echo target on a free port, the proxy on stunnel's port, and a SOCKS client on 8000,
        // all closed when the block ends.
        try (ServerSocket target = serve(0, client -> client.getInputStream().transferTo(client.getOutputStream()));
             ServerSocket proxy = httpProxy(Integer.parseInt(accept.group(1)), "200 Connection established");
             Socket socks = new Socket("127.0.0.1", 8000)) {
            assertEquals(0, socksConnect(socks, target.getLocalPort()));
            socks.getOutputStream().write("ping".getBytes());
            // ping must come back unchanged through SOCKS, the proxy and the echo target.
            assertEquals("ping", new String(socks.getInputStream().readNBytes(4)));
            assertTrue(mProxyRequests.get(0).startsWith("CONNECT 127.0.0.1:" + target.getLocalPort() + " HTTP/1.0\r\n"));
            // The credentials must be the signed-in user's name and password in Basic form.
            assertTrue(mProxyRequests.get(0).contains("Proxy-Authorization: Basic "
                    + Base64.encodeToString("demo:demo1234".getBytes(), Base64.NO_WRAP) + "\r\n"));
        }

        connected.findViewById(R.id.btnDisconnect).performClick();
        Host.follow(MainActivity.class);
        // Disconnecting must close the SOCKS port.
        assertFalse(Host.listening(8000));
    }

    @Test
    public void cancellingTheConnectingDialogStopsTheService() throws Exception {
        MainActivity main = Host.signIn();
        Host.connect(main, "TelegramProxy");
        // No start intent has been delivered yet, so the connecting dialog is still showing.
        assertTrue(main.mConnectingDialog.isShowing());
        main.mConnectingDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling must both ask the system to stop the service and have the service stop
        // itself.
        assertEquals(DigitalResistanceService.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(Host.services.get(DigitalResistanceService.class)).isStoppedBySelf());
    }

    @Test
    public void socksClientGetsAFailureReplyWhenTheUpstreamFails() throws Exception {
        IdentAuthenticator authenticator = new IdentAuthenticator();
        InetRange range = new InetRange();
        range.add(".");
        authenticator.add(range, null);
        ProxyServer server = new ProxyServer(authenticator);
        new Thread(() -> {
            try {
                // start keeps serving on the calling thread, so it runs on its own; 8001 stays
                // clear of the app's 8000.
                server.start(8001, 5, InetAddress.getByName("127.0.0.1"));
            } catch (IOException ignored) {
            }
        }).start();
        Host.idle(() -> Host.listening(8001));
        // Binding and closing a socket yields a port that has no listener.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        try (ServerSocket refusing = httpProxy(0, "407 Proxy Authentication Required")) {
            // The first upstream refuses the connection; the second answers CONNECT with 407.
            for (int upstream : new int[]{closed.getLocalPort(), refusing.getLocalPort()}) {
                server.setHttpProxy("127.0.0.1", upstream, "demo:demo1234");
                try (Socket socks = new Socket("127.0.0.1", 8001)) {
                    // Either way the SOCKS reply code must be nonzero.
                    assertTrue(socksConnect(socks, 443) != 0);
                }
            }
            // Only the 407 proxy got a request, since the closed port never accepted one.
            assertEquals(1, mProxyRequests.size());
        } finally {
            // Stops the SOCKS server even when an assertion fails.
            server.stop();
        }
    }
}
