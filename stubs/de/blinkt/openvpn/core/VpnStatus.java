// Stand-in for the OpenVPN engine (de.blinkt.openvpn), which is not served anywhere: the engine's
// state, told to every listener.
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_AUTH_FAILED,
        LEVEL_NOTCONNECTED
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String mLastState = "NOPROCESS";
    private static String mLastMessage = "";
    private static final List<StateListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * The listener is told the current state at once.
     */
    public static void addStateListener(StateListener listener) {
        // A listener added twice is kept twice here and told twice of each change, unlike the real
        // engine, which skips it.
        mListeners.add(listener);
        listener.updateState(mLastState, mLastMessage, 0, mLastLevel);
    }

    public static void removeStateListener(StateListener listener) {
        mListeners.remove(listener);
    }

    static void updateState(String state, String message, ConnectionStatus level) {
        mLastState = state;
        mLastMessage = message;
        mLastLevel = level;
        for (StateListener listener : mListeners) {
            listener.updateState(state, message, 0, level);
        }
    }
}
