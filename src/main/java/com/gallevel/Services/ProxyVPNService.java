/*
 * Runs a VPN service that, on a CONNECT start command, writes config files, launches native
 * daemons from the app's native library directory, and then feeds the TUN device into a local
 * SOCKS port through tun2socks. In ShadowsocksR mode, two libssr instances serve SOCKS on
 * mTun2SocksPort and a DNS tunnel on mDnsTunnelPort, and pdnsd forwards to that tunnel. In stunnel
 * mode, stunnel listens on mStunnelPort, pdnsd queries upstream over TCP, and an in-process JSocks
 * server on mTun2SocksPort chains through stunnel. startVPN runs last because tun2socks needs the
 * established TUN descriptor; killProcesses tears everything down and reports to the callback.
 */
package com.gallevel.Services;

import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.gallevel.PerAppTools;
import com.gallevel.R;
import com.valrotra.sourceforge.jsocks.protocol.InetRange;
import com.valrotra.sourceforge.jsocks.protocol.ProxyServer;
import com.valrotra.sourceforge.jsocks.server.IdentAuthenticator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Locale;

public class ProxyVPNService extends VpnService {

    private final String mTag = "VPNSERVICE";
    /**
     * Returned by onBind for every bind except the system's VPN bind, so in-process clients can
     * reach this instance through getService.
     */
    private final IBinder mBinder = new LocalBinder();
    private VpnService.Builder mBuilder;
    /**
     * TUN descriptor from establish(); it is non-null only between a successful establish and
     * killProcesses, which closes it.
     */
    private ParcelFileDescriptor mConnection = null;
    /**
     * The runnable and thread are set only by startSocksDaemon in stunnel mode, and killProcesses
     * clears both.
     */
    private JSocks mJsocksRunnable;
    private Thread mJsocksThread;
    /**
     * Becomes true only after the TUN descriptor has been passed to tun2socks; onRevoke,
     * killProcesses and a failed hand-off set it back to false.
     */
    private boolean isConnected = false;

    private final int mDnsPort = 8053;
    /**
     * Local SOCKS port that tun2socks connects to; libssr serves it in ShadowsocksR mode and
     * JSocks serves it in stunnel mode.
     */
    private final int mTun2SocksPort = 5080;
    /**
     * In ShadowsocksR mode, the second libssr instance listens here and pdnsd forwards queries to
     * it.
     */
    private final int mDnsTunnelPort = 7053;
    /**
     * stunnel's local accept port, which JSocks uses as its upstream HTTP proxy.
     */
    private final int mStunnelPort = 8093;
    /**
     * libssr JSON template; the arguments are, in order: server, server port, local port,
     * password, method, protocol, obfs, obfs_param, protocol_param. Values are inserted as given,
     * and the timeout is fixed at 600.
     */
    private final String mShadowsocksRConfig = "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": \"%s\", \"method\":\"%s\", \"timeout\": 600, \"protocol\": \"%s\", \"obfs\": \"%s\", \"obfs_param\": \"%s\", \"protocol_param\": \"%s\"}";

    private String mMode;
    /**
     * These are copied from the start extras on each CONNECT; only the fields for the chosen mode
     * are refreshed, so the other mode's fields keep older values.
     */
    private int mRemotePort = 0;
    private String mRemoteServer = "";
    private String mRemoteEncryption = "";
    private String mUsername = "";
    private String mPassword = "";
    private String mRemotePassword = "";
    private String mRemoteProtocol = "";
    private String mRemoteProtocolParam = "";
    private String mRemoteObfs = "";
    private String mRemoteObfsParam = "";

    /**
     * Extra keys and values for start intents, plus the Type strings passed to the callback.
     * EVENT_KEY picks CONNECT or DISCONNECT, and MODE_KEY picks the daemon chain.
     */
    public static class ServiceKeys {
        public static final String EVENT_LOG = "EVENT_LOG";
        public static final String EVENT_NOTCONNECTED = "EVENT_NOTCONNECTED";
        public static final String EVENT_SUCCESS = "EVENT_SUCCESS";
        public static final String EVENT_ERROR = "EVENT_ERROR";
        public static final String EVENT_KEY = "EVENT_KEY";
        public static final String EVENT_CONNECT = "CONNECT";
        public static final String EVENT_DISCONNECT = "DISCONNECT";
        public static final String MODE_KEY = "MODE_KEY";
        public static final String MODE_SHADOWSOCKSR = "CONNECT_SPEEDPLUS";
        public static final String MODE_STUNNEL = "CONNECT_STUNNEL";
        public static final String LOCAL_USERNAME = "LOCAL_USERNAME";
        public static final String LOCAL_PASSWORD = "LOCAL_PASSWORD";
        public static final String REMOTE_SERVER = "REMOTE_SERVER";
        public static final String REMOTE_PORT = "REMOTE_PORT";
        public static final String REMOTE_ENCRYPTION = "REMOTE_ENCRYPTION";
        public static final String REMOTE_PASSWORD = "REMOTE_PASSWORD";
        public static final String REMOTE_PROTOCOL = "REMOTE_PROTOCOL";
        public static final String REMOTE_PROTOCOL_PARAM = "REMOTE_PROTOCOL_PARAM";
        public static final String REMOTE_OBFS = "REMOTE_OBFS";
        public static final String REMOTE_OBFS_PARAM = "REMOTE_OBFS_PARAM";
    }

    /**
     * There is a single listener slot; registerCallback replaces it and unregisterCallback clears
     * it.
     */
    private IProxyVPNService mCallback;

    public ProxyVPNService() {
    }

    /**
     * The system binds with SERVICE_INTERFACE and must receive VpnService's own binder; any other
     * bind, including one with a null intent, gets the LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (SERVICE_INTERFACE.equals(action))
            return super.onBind(intent);
        return mBinder;
    }

    /**
     * Reports the current state at once, so a newly bound client does not wait for the next event;
     * callback must be non-null because it is called directly.
     */
    public void registerCallback(IProxyVPNService callback) {
        mCallback = callback;
        if (isConnected())
            mCallback.onProxyVPNServiceMessage("", ServiceKeys.EVENT_SUCCESS);
        else
            mCallback.onProxyVPNServiceMessage("", ServiceKeys.EVENT_NOTCONNECTED);
    }

    /**
     * Messages raised while no listener is registered are silently dropped.
     */
    private void notifyCallback(String Message, String Type) {
        if (mCallback != null)
            mCallback.onProxyVPNServiceMessage(Message, Type);
    }

    public void unregisterCallback() {
        mCallback = null;
    }

    public class LocalBinder extends Binder {
        public ProxyVPNService getService() {
            return ProxyVPNService.this;
        }
    }

    public boolean isConnected() {
        return this.isConnected;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            // A missing EVENT_KEY is treated as DISCONNECT, and a missing MODE_KEY below as
            // stunnel; a CONNECT with any other mode string does nothing.
            String EventType = extras.getString(ServiceKeys.EVENT_KEY, ServiceKeys.EVENT_DISCONNECT);
            if (EventType.equals(ServiceKeys.EVENT_CONNECT)) {
                mMode = extras.getString(ServiceKeys.MODE_KEY, ServiceKeys.MODE_STUNNEL);
                mRemoteServer = extras.getString(ServiceKeys.REMOTE_SERVER);
                mRemotePort = extras.getInt(ServiceKeys.REMOTE_PORT);
                if (mMode.equals(ServiceKeys.MODE_SHADOWSOCKSR)) {
                    mRemoteEncryption = extras.getString(ServiceKeys.REMOTE_ENCRYPTION);
                    mRemotePassword = extras.getString(ServiceKeys.REMOTE_PASSWORD);
                    mRemoteObfs = extras.getString(ServiceKeys.REMOTE_OBFS);
                    mRemoteObfsParam = extras.getString(ServiceKeys.REMOTE_OBFS_PARAM);
                    mRemoteProtocol = extras.getString(ServiceKeys.REMOTE_PROTOCOL);
                    mRemoteProtocolParam = extras.getString(ServiceKeys.REMOTE_PROTOCOL_PARAM);
                    // The daemons are started before startVPN because the tun2socks process
                    // launched there uses the SOCKS port and DNS gateway they provide.
                    startSpeedPlusDaemon();
                    startSpeedPlusTunnel();
                    startTunneledDns();
                    startVPN();
                } else if (mMode.equals(ServiceKeys.MODE_STUNNEL)) {
                    mUsername = extras.getString(ServiceKeys.LOCAL_USERNAME);
                    mPassword = extras.getString(ServiceKeys.LOCAL_PASSWORD);
                    // Same ordering rule: stunnel, pdnsd and JSocks come first, then the TUN and
                    // tun2socks.
                    startStunnelDaemon();
                    startStunnelDns();
                    startSocksDaemon();
                    startVPN();
                }
            } else if (EventType.equals(ServiceKeys.EVENT_DISCONNECT))
                killProcesses();
        }
        // After a sticky restart the intent is null, so the restarted service idles until a new
        // command arrives.
        return START_STICKY;
    }

    private void startTunneledDns() {
        String pdn_conf = String.format(Locale.ENGLISH,
                "global {\n perm_cache = 2048;\n cache_dir = \"%s\";\n server_ip = 0.0.0.0;\n server_port = %d;\n query_method = udp_tcp;\n run_ipv4 = on;\n min_ttl = 15m;\n max_ttl = 1w;\n timeout = 10;\n daemon = on;\n pid_file = \"%s\";\n}\nserver {\n label = \"local-server\";\n ip = 127.0.0.1;\n port = %d;\n timeout = 3;\n}\nrr {\n name=localhost;\n reverse=on;\n a=127.0.0.1;\n owner=localhost;\n soa=localhost,root.localhost,42,86400,900,86400,86400;\n}\n",
                this.getFilesDir(),
                mDnsPort,
                this.getFilesDir() + "/pdnsd-vpn.pid",
                mDnsTunnelPort);
        // Both DNS starters write the same pdnsd-vpn.conf; only one of them runs per connect, so
        // the last mode wins.
        File pdn = new File(this.getFilesDir() + "/pdnsd-vpn.conf");
        printToFile(pdn, pdn_conf);
        String command = this.getApplicationInfo().nativeLibraryDir + "/libpdnsd.so -c " + this.getFilesDir() + "/pdnsd-vpn.conf";
        net.android.tunneling.System.exec(command);
        Log.v(mTag, "[+] DNS Daemon has been Started.");
        Log.v(mTag, command);
    }

    private void startStunnelDaemon() {
        String stunnel_config = String.format(Locale.ENGLISH,
                "pid = %s\n[proxy]\naccept = 127.0.0.1:%d\nconnect = %s:%d\nclient = yes\n",
                this.getCacheDir() + "/stunnel-vpn.pid",
                mStunnelPort,
                mRemoteServer,
                mRemotePort);
        File stunnel = new File(this.getFilesDir() + "/stunnel-vpn.conf");
        printToFile(stunnel, stunnel_config);
        String command = this.getApplicationInfo().nativeLibraryDir + "/libstunnel.so " + this.getFilesDir() + "/stunnel-vpn.conf";
        net.android.tunneling.System.exec(command);
        Log.v(mTag, "[+] Stunnel Daemon has been Started.");
        Log.v(mTag, command);
    }


    /**
     * pdnsd for stunnel mode uses tcp_only with three proxy_only upstream servers, listening on
     * mDnsPort; unlike ShadowsocksR mode, it has no local tunnel port as upstream.
     */
    private void startStunnelDns() {
        File pdn = new File(this.getFilesDir() + "/pdnsd-vpn.conf");
        String pdn_conf = String.format(Locale.ENGLISH,
                "global {\n perm_cache = 2048;\n cache_dir = \"%s\";\n server_ip = 0.0.0.0;\n server_port = %d;\n query_method = tcp_only;\n run_ipv4 = on;\n min_ttl = 15m;\n max_ttl = 1d;\n timeout = 5;\n daemon = on;\n pid_file = \"%s\";\n}\nserver {\n label =\"opendns\";\n ip = 208.67.222.222;\n port = 5353;\n proxy_only = on; timeout = 5;\n}\nserver {\n label =\"adguard\";\n ip = 176.103.130.130;\n port = 5353;\n proxy_only = on; timeout = 5;\n}\nserver {\n label =\"special\";\n ip = 208.67.220.220;\n port = 443;\n proxy_only = on; timeout = 5;\n}\nrr {\n name=localhost;\n reverse=on;\n a=127.0.0.1;\n owner=localhost;\n soa=localhost,root.localhost,42,86400,900,86400,86400;\n}\n",
                this.getFilesDir(),
                mDnsPort,
                this.getFilesDir() + "/pdnsd-vpn.pid");
        this.printToFile(pdn, pdn_conf);
        String command = this.getApplicationInfo().nativeLibraryDir + "/libpdnsd.so -c " + this.getFilesDir() + "/pdnsd-vpn.conf";
        net.android.tunneling.System.exec(command);
        Log.v(mTag, command);
        Log.v(mTag, "[+] DNS Daemon Has been Started.");
    }

    /**
     * libssr instance serving SOCKS on mTun2SocksPort, with -u also relaying UDP; its pid file
     * ssr-vpn.pid matches the "ssr" entry in killProcesses.
     */
    private void startSpeedPlusDaemon() {
        String config = String.format(
                Locale.ENGLISH,
                mShadowsocksRConfig,
                mRemoteServer,
                mRemotePort,
                mTun2SocksPort,
                mRemotePassword,
                mRemoteEncryption,
                mRemoteProtocol,
                mRemoteObfs,
                mRemoteObfsParam,
                mRemoteProtocolParam);
        File ssr_config = new File(this.getFilesDir() + "/ssr-vpn.conf");
        printToFile(ssr_config, config);
        String[] command = new String[]{this.getApplicationInfo().nativeLibraryDir + "/libssr.so",
                "-u",
                "-c", this.getFilesDir() + "/ssr-vpn.conf",
                "-f ", this.getFilesDir() + "/ssr-vpn.pid"};
        // makeCommand joins the elements with spaces into one string, so elements that already
        // contain spaces pass through inside that string.
        Log.d(mTag, makeCommand(command));
        net.android.tunneling.System.exec(makeCommand(command));
        Log.v(mTag, "[+] SpeedPlus Has been Started.");
    }

    /**
     * A second libssr with the same template, but local_port is mDnsTunnelPort and it has its own
     * config; -L fixes the tunnel destination. Its pid file ssr-tunnel-vpn.pid matches the
     * "ssr-tunnel" entry.
     */
    private void startSpeedPlusTunnel() {
        String config = String.format(
                Locale.ENGLISH,
                mShadowsocksRConfig,
                mRemoteServer,
                mRemotePort,
                mDnsTunnelPort,
                mRemotePassword,
                mRemoteEncryption,
                mRemoteProtocol,
                mRemoteObfs,
                mRemoteObfsParam,
                mRemoteProtocolParam);
        File ssr_config = new File(this.getFilesDir() + "/ssr-tunnel.conf");
        printToFile(ssr_config, config);
        String[] command = new String[]{this.getApplicationInfo().nativeLibraryDir + "/libssr.so",
                "-u",
                "-c", this.getFilesDir() + "/ssr-tunnel.conf",
                "-f", this.getFilesDir() + "/ssr-tunnel-vpn.pid",
                "-L 208.67.222.222:53"};
        Log.d(mTag, makeCommand(command));
        net.android.tunneling.System.exec(makeCommand(command));
        Log.v(mTag, "[+] SpeedPlus Tunnel Has been Started.");
    }

    /**
     * Stops any earlier JSocks server first, so a reconnect does not leave an old listener holding
     * mTun2SocksPort; errors while stopping are ignored.
     */
    private void startSocksDaemon() {
        try {
            if (mJsocksThread != null && mJsocksRunnable != null) {
                mJsocksRunnable.getProxyServer().stop();
                mJsocksThread.interrupt();
                mJsocksThread = null;
            }
        } catch (Exception e) {

        }
        // Listens on mTun2SocksPort and chains to stunnel's port with username and password as the
        // HTTP proxy credentials.
        mJsocksRunnable = new JSocks(mTun2SocksPort, mStunnelPort, mUsername, mPassword);
        mJsocksThread = new Thread(mJsocksRunnable, "JSocks Thread");
        mJsocksThread.start();
    }

    /**
     * Called by the system when VPN permission is revoked; it tears down daemons, the TUN and
     * JSocks just like a DISCONNECT.
     */
    @Override
    public void onRevoke() {
        super.onRevoke();
        killProcesses();
        isConnected = false;
    }

    private void startVPN() {
        mBuilder = new VpnService.Builder();
        mBuilder
                .setSession("Smart Connection")
                .setMtu(1500)
                .addAddress("26.26.26.1", 24)
                .addDnsServer("4.2.2.4");
        try {
            // Per-app rules exist only from API 21. Excluding this package keeps the app's own
            // processes, including the daemons, out of the tunnel. Errors are only logged to the
            // callback, so establishing continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.addDisallowedApplication(this.getPackageName());
                PerAppTools.configurePerApp(this, mBuilder);
            }
        } catch (Exception e) {
            notifyCallback(e.getMessage(), ServiceKeys.EVENT_LOG);
        }
        String[] ra = getResources().getStringArray(R.array.gfw_route);
        try {
            mBuilder.addRoute("0.0.0.0", 0);
        } catch (Exception e) {
            mBuilder.addRoute("8.8.0.0", 16);
            for (int i = 0; i < ra.length; i++) {
                String[] route_item = ra[i].split("/");
                mBuilder.addRoute(route_item[0], Integer.valueOf(route_item[1]));
            }
        }
        try {
            // establish() returns null when the app is not prepared or has been revoked. Both that
            // and IllegalStateException stop the daemons that this start began.
            mConnection = mBuilder.establish();
        } catch (IllegalStateException e) {
            notifyCallback(e.getMessage(), ServiceKeys.EVENT_ERROR);
            mConnection = null;
        }

        if (mConnection == null) {
            killProcesses();
            return;
        }

        Log.v(mTag, "[+] tun2socks Daemon has been Started.");
        // The integer is only written into --tunfd; the descriptor itself also travels over
        // sock_file below.
        int fd = mConnection.getFd();
        // A leftover socket file is removed so tun2socks can create its socket at this path; if
        // Java's delete fails, a shell rm is tried.
        File sock_file = new File(this.getFilesDir().getPath(), "sock_file");
        if (sock_file.exists())
            if (!sock_file.delete()) net.android.tunneling.System.exec("rm -rf " + sock_file.getAbsolutePath());
        String[] command = new String[]{this.getApplicationInfo().nativeLibraryDir + "/libtun2socks.so",
                "--netif-ipaddr 26.26.26.2",
                "--netif-netmask 255.255.255.0",
                String.format(Locale.ROOT, "--socks-server-addr 127.0.0.1:%d", mTun2SocksPort),
                String.format(Locale.ROOT, "--tunfd %d", fd),
                "--tunmtu 1500",
                "--loglevel 5",
                String.format("--pid %s/tun2socks-vpn.pid", this.getFilesDir().getPath()),
                "--logger stdout",
                "--enable-udprelay",
                String.format("--sock-path %s", sock_file.getAbsolutePath()),
                String.format(Locale.ENGLISH, "--dnsgw %s:%d", "26.26.26.1", mDnsPort)};
        Log.d("Tun2socks", makeCommand(command));
        net.android.tunneling.System.exec(makeCommand(command));
        // Up to 5 attempts, each preceded by a 500 ms sleep, give tun2socks about 2.5 s to open
        // its socket. On failure the whole chain is torn down and the service stops.
        if (sendFd(new FileDescriptor[]{mConnection.getFileDescriptor()}, sock_file, 5)) {
            isConnected = true;
            notifyCallback("TUN2SOCKS ESTABLISHED", ServiceKeys.EVENT_SUCCESS);
        } else {
            isConnected = false;
            notifyCallback("Unable to send FD", ServiceKeys.EVENT_ERROR);
            killProcesses();
            stopSelf();
        }

    }

    /**
     * Native variant: it sleeps 500 ms once, then retries sendfd on the fixed sock_file path with
     * no delay. trys is checked before each increment, so it returns false after the 7th failed
     * call.
     */
    boolean sendFd(int fd) {
        int trys = 0;
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        while (net.android.tunneling.System.sendfd(fd, this.getFilesDir().getPath() + "/sock_file") == -1) {
            if (trys > 5) return false;
            trys += 1;
        }
        return true;
    }

    /**
     * Each attempt sleeps 500 ms, connects to the filesystem-namespace socket, attaches fds as
     * ancillary data and writes the single byte 42, because descriptors travel only with data. Any
     * exception counts as one try, and the socket is closed in finally on both outcomes.
     */
    public static boolean sendFd(FileDescriptor[] fds, File dstPath, int trys) {
        LocalSocketAddress address = new LocalSocketAddress(dstPath.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM);

        LocalSocket localSocket = new LocalSocket();
        int count = 0;
        try {
            while (count < trys) {
                try {
                    Thread.sleep(500);
                    localSocket.connect(address);
                    localSocket.setFileDescriptorsForSend(fds);
                    localSocket.getOutputStream().write(42);
                    return true;
                } catch (Exception e) {
                    count++;
                }
            }
            return false;
        } finally {
            try {
                localSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * For each name, it reads <filesDir>/<name>-vpn.pid, kills that pid with both killProcess and
     * kill -9, and deletes the file. A missing or unparsable file skips straight to the finally
     * block, and pkill by name runs for every name regardless.
     */
    public void killProcesses() {

        String[] Processes = {"ss-local", "ss-tunnel", "pdnsd", "tun2socks", "stunnel", "ssr", "ssr-tunnel"};

        for (String Process : Processes) {
            try {
                String pid_file_path = this.getFilesDir() + "/" + Process + "-vpn.pid";
                File pid_file = new File(pid_file_path);
                BufferedReader reader = new BufferedReader(new FileReader(pid_file));
                String line = reader.readLine();
                reader.close();
                Integer pid = Integer.valueOf(line);
                android.os.Process.killProcess(pid);
                net.android.tunneling.System.exec("kill -9 " + pid );
                if (!pid_file.delete()) net.android.tunneling.System.exec("rm -rf " + pid_file.getAbsolutePath());
            } catch (Exception e) {
            } finally {
                net.android.tunneling.System.exec("pkill -9 " + Process);
            }
        }

        // Throws harmlessly when JSocks was never started (ShadowsocksR mode); the fields are
        // cleared in either case.
        try {
            mJsocksRunnable.getProxyServer().stop();
            mJsocksThread.interrupt();
        } catch (Exception e) {
        } finally {
            mJsocksThread = null;
            mJsocksRunnable = null;
        }

        try {
            if (mConnection != null)
                mConnection.close();

        } catch (Exception E) {
            E.printStackTrace();
        }

        // Called from startVPN on failure as well as on disconnect, so listeners always end with
        // EVENT_NOTCONNECTED.
        mConnection = null;
        isConnected = false;
        stopSelf();
        notifyCallback("", ServiceKeys.EVENT_NOTCONNECTED);
    }

    static class JSocks implements Runnable {
        public int LPort;
        public int RPort;
        public String User;
        public String Pass;
        public ProxyServer ProxyServer;

        public JSocks(int lPort, int rPort, String user, String pass) {
            this.LPort = lPort;
            this.RPort = rPort;
            this.User = user;
            this.Pass = pass;
        }

        public ProxyServer getProxyServer() {
            return this.ProxyServer;
        }

        private boolean startJsocksServer(int localPort, int upStreamPort, String user, String pass) {
            try {
                IdentAuthenticator auth = new IdentAuthenticator();
                InetRange ir = new InetRange();
                ir.add(".");
                auth.add(ir, null);
                this.ProxyServer = new ProxyServer(auth);
                // String.format renders null as text, so user "a" with pass null gives "a:null".
                String httpUser = String.format("%s:%s", user, pass);
                this.ProxyServer.setHttpProxy("127.0.0.1", upStreamPort, httpUser);
                // Binds only to loopback, with a backlog of 5.
                this.ProxyServer.start(localPort, 5, InetAddress.getByName("127.0.0.1"));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // Failure is only printed; run ignores the result, so the service is never told
                // the SOCKS side is down.
                return false;
            }
        }

        @Override
        public void run() {
            startJsocksServer(this.LPort, this.RPort, this.User, this.Pass);
        }
    }

    /**
     * Overwrites the file and appends a newline. If the file cannot be opened, the error is only
     * printed, and the caller still launches its daemon with whatever config is on disk.
     */
    static void printToFile(File file, String data) {
        try {
            PrintWriter writer = new PrintWriter(file);
            writer.println(data);
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a space after every element, so {"lib", "-u"} becomes "lib -u " with a trailing
     * space.
     */
    private String makeCommand(String[] args) {
        String finalCommand = "";
        for (int i = 0; i < args.length; i++) {
            finalCommand += args[i] + " ";
        }
        return finalCommand;
    }
}
