/*
 * start binds the listening socket, then loops on accept and gives each client its own thread.
 * stop may run on another thread before or during start. mStopped, read and written under the
 * object's lock, lets a stop that wins the race close the socket that start has just opened. Each
 * client thread handles the SOCKS greeting and request, opens the upstream through openUpstream,
 * and then copies data both ways: the upload on a new thread, the download on the client's thread.
 * setHttpProxy must be called before clients arrive, because serve reads those fields for each
 * connection.
 */
package com.valrotra.sourceforge.jsocks.protocol;

import com.valrotra.sourceforge.jsocks.main.HTTPProxy;
import com.valrotra.sourceforge.jsocks.server.IdentAuthenticator;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A SOCKS5 server (no authentication, CONNECT) whose every connection goes out through an HTTP
 * proxy: through a CONNECT tunnel, or to port 80 as plain HTTP requests that carry the proxy's
 * credentials.
 */
public class ProxyServer {
    /**
     * Asked with the client's address and a null user name, since no SOCKS user name is ever read.
     */
    private final IdentAuthenticator mAuthenticator;
    private String mProxyHost;
    private int mProxyPort;
    private String mProxyCredentials;
    private ServerSocket mServerSocket;
    private boolean mStopped = false;

    public ProxyServer(IdentAuthenticator authenticator) {
        mAuthenticator = authenticator;
    }

    /**
     * credentials is "user:password".
     */
    public void setHttpProxy(String host, int port, String credentials) {
        mProxyHost = host;
        mProxyPort = port;
        mProxyCredentials = credentials;
    }

    /**
     * Listens on port and serves every client on a thread of its own, until stop().
     */
    public void start(int port, int backlog, InetAddress bindAddress) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, backlog, bindAddress);
        // stop sets mStopped under the same lock. If it ran before this point, the new socket is
        // closed and start returns without serving anyone.
        synchronized (this) {
            if (mStopped) {
                serverSocket.close();
                return;
            }
            mServerSocket = serverSocket;
        }
        try {
            while (true) {
                Socket client = serverSocket.accept();
                // Every client gets a thread of its own, with no cap on how many run at once.
                new Thread(() -> serve(client), "SOCKS client").start();
            }
        } catch (IOException e) {
            // stop closes the socket, which makes accept throw. That case ends start quietly,
            // while any other accept failure reaches the caller.
            if (!serverSocket.isClosed()) {
                throw e;
            }
        }
    }

    public synchronized void stop() {
        mStopped = true;
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // Greeting: VER NMETHODS METHODS; only "no authentication" (0) is offered back.
            if (in.readUnsignedByte() != 5) {
                return;
            }
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean noAuthentication = false;
            for (byte method : methods) {
                // Method 0 may appear anywhere in the list; for example, methods {2, 0} are
                // accepted.
                noAuthentication |= method == 0;
            }
            if (!noAuthentication || !mAuthenticator.allows(socket.getInetAddress(), null)) {
                // 0xFF tells the client that none of its methods is acceptable, and the socket
                // then closes.
                out.write(new byte[]{5, (byte) 0xFF});
                return;
            }
            out.write(new byte[]{5, 0});
            // Request: VER CMD RSV ATYP DST.ADDR DST.PORT
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            String host = readAddress(in);
            int port = in.readUnsignedShort();
            // Only CONNECT (1) is served. Any other command gets reply 7, command not supported.
            if (command != 1) {
                reply(out, 7);
                return;
            }
            // Each client gets a new HTTPProxy, because on port 80 its preparedHeader is rewritten
            // for every chunk of that client's upload.
            HTTPProxy httpProxy = new HTTPProxy(mProxyCredentials);
            Socket upstream;
            try {
                upstream = openUpstream(httpProxy, host, port);
            } catch (ConnectException e) {
                reply(out, 5);
                return;
            } catch (IOException e) {
                reply(out, 1);
                return;
            }
            try (Socket proxy = upstream) {
                reply(out, 0);
                // The upload runs on its own thread while this thread copies the download. When
                // the download ends, proxy and then client are closed, which also ends the upload
                // thread's blocked read.
                Thread toProxy = new Thread(() -> pipe(socket, proxy, port == 80 ? httpProxy : null), "SOCKS upload");
                toProxy.start();
                pipe(proxy, socket, null);
            }
        } catch (IOException ignored) {
        }
    }

    private static String readAddress(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        // The length follows from ATYP: 1 is IPv4 with 4 bytes, 4 is IPv6 with 16, and any other
        // type reads a length byte first, as domains (3) do. For example, 3, 11 and then eleven
        // name bytes.
        byte[] address = new byte[type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()];
        in.readFully(address);
        if (type == 3) {
            return new String(address, StandardCharsets.ISO_8859_1);
        }
        String host = InetAddress.getByAddress(address).getHostAddress();
        // IPv6 literals are bracketed, the form they take next to a port in an HTTP authority.
        return type == 4 ? "[" + host + "]" : host;
    }

    /**
     * Port 80 gets the proxy connection as it is; every other port a CONNECT tunnel, which the
     * proxy must answer with 200.
     */
    private Socket openUpstream(HTTPProxy httpProxy, String host, int port) throws IOException {
        Socket proxy = new Socket(mProxyHost, mProxyPort);
        if (port == 80) {
            return proxy;
        }
        try {
            proxy.getOutputStream().write(httpProxy.requestForConnect(host, port).getBytes(StandardCharsets.ISO_8859_1));
            String status = readLine(proxy.getInputStream());
            // Drops the response headers up to the blank line, so the tunnel starts at the first
            // byte of payload.
            while (!readLine(proxy.getInputStream()).isEmpty()) {
            }
            // Accepts "HTTP/1.1 200" and "HTTP/1.0 200 Connection established". A line such as
            // "HTTP/1.1 407 ..." throws, with the status line as the message.
            if (!status.matches("HTTP/1\\.[01] 200( .*)?")) {
                throw new IOException(status);
            }
            return proxy;
        } catch (IOException e) {
            // Closed here, since on failure the caller never receives the socket.
            proxy.close();
            throw e;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        // Reads one byte at a time with no buffering, so nothing past the line ending is taken
        // from the stream, and the tunnel data stays whole for pipe.
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new EOFException();
            }
            line.append((char) c);
        }
        // Removing CR makes "HTTP/1.1 200 OK\r" match the status pattern and makes the blank "\r"
        // line come back empty.
        return line.toString().replace("\r", "");
    }

    private static void reply(OutputStream out, int code) throws IOException {
        // Ten bytes: version, reply code, reserved byte, ATYP 1, then an all-zero IPv4 address and
        // port.
        out.write(new byte[]{5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
    }

    /**
     * Copies until the end of from, then ends the output of to. With httpProxy, each chunk goes
     * through prepareRequest, so that requests carry the proxy's form and credentials.
     */
    private static void pipe(Socket from, Socket to, HTTPProxy httpProxy) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (httpProxy == null) {
                    out.write(buffer, 0, count);
                } else {
                    // ISO-8859-1 maps each byte to one char and back, so the bytes survive the
                    // trip through String unchanged.
                    httpProxy.prepareRequest(new String(buffer, 0, count, StandardCharsets.ISO_8859_1));
                    out.write(httpProxy.preparedHeader.getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            // The half-close tells the other side this direction is done, while the reverse copy
            // may still be running.
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
