/*
 * An onStartCommand intent carrying EVENT_CONNECT writes an stunnel config and launches the native
 * stunnel binary, then starts the JSocks server thread and probes its port until it accepts.
 * EVENT_DISCONNECT, or extras without any event, tears both down. Clients bind through LocalBinder
 * and register one callback, which hears each state change. Only one callback is held, so a new
 * registration replaces the previous one.
 */
package com.gallevel.Services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.gallevel.Services.ProxyVPNService.ServiceKeys;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Socket;
import java.util.Locale;

/**
 * The Telegram proxy: stunnel towards the remote server, and a SOCKS server on 127.0.0.1:8000
 * whose upstream is the local stunnel port used as an HTTP proxy with the user's credentials.
 */
public class DigitalResistanceService extends Service {

    private final String mTag = "RESISTANCESERVICE";
    private final IBinder mBinder = new LocalBinder();
    // The port that the connected screen's Configure Proxy link names.
    private final int mSocksPort = 8000;
    /**
     * The port where stunnel accepts locally and that the SOCKS server uses as its HTTP proxy
     * upstream. The stunnel config and the JSocks constructor both read it, so the two always
     * agree.
     */
    private final int mStunnelPort = 8094;
    private ProxyVPNService.JSocks mJsocksRunnable;
    private Thread mJsocksThread;
    /**
     * Becomes true only when the port probe in startSocksDaemon succeeds. It is cleared on each
     * new start and on every teardown.
     */
    private boolean isConnected = false;
    private IDigitalResistanceService mCallback;

    public class LocalBinder extends Binder {
        public DigitalResistanceService getService() {
            return DigitalResistanceService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The caller gets the current state at once: EVENT_SUCCESS or EVENT_NOTCONNECTED.
     */
    public void registerCallback(IDigitalResistanceService callback) {
        mCallback = callback;
        notifyCallback("", isConnected ? ServiceKeys.EVENT_SUCCESS : ServiceKeys.EVENT_NOTCONNECTED);
    }

    public void unregisterCallback() {
        mCallback = null;
    }

    private void notifyCallback(String message, String event) {
        if (mCallback != null)
            mCallback.onResistanceServiceMessage(message, event);
    }

    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            // Extras that hold no EVENT_KEY count as a disconnect. A null intent, as on a sticky
            // restart, or one without extras, changes nothing.
            String event = extras.getString(ServiceKeys.EVENT_KEY, ServiceKeys.EVENT_DISCONNECT);
            if (event.equals(ServiceKeys.EVENT_CONNECT)) {
                // The remote port is read with getInt, which gives 0 when the extra is absent.
                startStunnelDaemon(extras.getString(ServiceKeys.REMOTE_SERVER), extras.getInt(ServiceKeys.REMOTE_PORT));
                startSocksDaemon(extras.getString(ServiceKeys.LOCAL_USERNAME), extras.getString(ServiceKeys.LOCAL_PASSWORD));
            } else if (event.equals(ServiceKeys.EVENT_DISCONNECT)) {
                killProcesses();
            }
        }
        return START_STICKY;
    }

    private void startStunnelDaemon(String remoteServer, int remotePort) {
        // For server S on port 443, the config accepts on local port 8094 and connects to S:443 as
        // a client. It names the pid file that killProcesses later reads.
        String config = String.format(Locale.ENGLISH,
                "pid = %s\n[proxy]\naccept = 127.0.0.1:%d\nconnect = %s:%d\nclient = yes\n",
                getFilesDir() + "/stunnel-resistance.pid", mStunnelPort, remoteServer, remotePort);
        ProxyVPNService.printToFile(new File(getFilesDir(), "stunnel-resistance.conf"), config);
        // The config path is the binary's only argument.
        String command = getApplicationInfo().nativeLibraryDir + "/libstunnel.so " + getFilesDir() + "/stunnel-resistance.conf";
        net.android.tunneling.System.exec(command);
        Log.v(mTag, command);
    }

    /**
     * Connected once the SOCKS server takes connections; it is given up after about two seconds.
     */
    private void startSocksDaemon(String username, String password) {
        try {
            // Stops a server left from an earlier connect. On the first start mJsocksRunnable is
            // null, and the resulting exception is swallowed.
            mJsocksRunnable.getProxyServer().stop();
        } catch (Exception ignored) {
        }
        isConnected = false;
        mJsocksRunnable = new ProxyVPNService.JSocks(mSocksPort, mStunnelPort, username, password);
        mJsocksThread = new Thread(mJsocksRunnable, "JSocks Thread");
        mJsocksThread.start();
        // Each refused probe sleeps 100 ms. A server that first listens on the fifth try is marked
        // connected after about 400 ms. A probe that succeeds is closed at once, because it only
        // shows that the port listens.
        for (int tries = 0; tries < 20 && !isConnected; tries++) {
            try (Socket ignored = new Socket("127.0.0.1", mSocksPort)) {
                isConnected = true;
            } catch (Exception e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
        }
        if (isConnected) {
            notifyCallback("SOCKS SERVER STARTED", ServiceKeys.EVENT_SUCCESS);
        } else {
            notifyCallback("Unable to start the SOCKS server", ServiceKeys.EVENT_ERROR);
            // On failure, the stunnel process started just before is killed as well, and the
            // service stops itself.
            killProcesses();
        }
    }

    public void killProcesses() {
        // A missing or unreadable pid file skips the kill, since the exception is swallowed, but
        // the file is still deleted.
        File pidFile = new File(getFilesDir(), "stunnel-resistance.pid");
        try (BufferedReader reader = new BufferedReader(new FileReader(pidFile))) {
            net.android.tunneling.System.exec("kill -9 " + Integer.valueOf(reader.readLine()));
        } catch (Exception ignored) {
        }
        pidFile.delete();
        try {
            // Fields already cleared by an earlier teardown throw here, and the throw is ignored.
            // The finally block clears both fields either way, so the next connect starts fresh.
            mJsocksRunnable.getProxyServer().stop();
            mJsocksThread.interrupt();
        } catch (Exception ignored) {
        } finally {
            mJsocksThread = null;
            mJsocksRunnable = null;
        }
        isConnected = false;
        stopSelf();
        // Sent on every teardown, including the one after a failed start, where it follows the
        // EVENT_ERROR message.
        notifyCallback("", ServiceKeys.EVENT_NOTCONNECTED);
    }
}
