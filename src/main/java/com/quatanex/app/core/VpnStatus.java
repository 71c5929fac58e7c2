/*
 * Process-wide hub for VPN status. Callers push state changes, byte counts and log lines through
 * static methods, and each is passed on to that kind's registered listeners on the caller's
 * thread. The last state name is kept for getLastState, and the saved fields hold the current
 * connection's details across screens.
 */
package com.quatanex.app.core;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VpnStatus {

    public enum ConnectionLevel {
        LEVEL_CONNECTED, LEVEL_CONNECTING, LEVEL_WAITING_FOR_USER_INPUT, LEVEL_NONETWORK, LEVEL_NOTCONNECTED, UNKNOWN_LEVEL
    }

    public interface LogListener {
        void onLogItem(LogItem logItem);
    }

    public interface StateListener {
        void onStateChanged(String state, int logLevel, ConnectionLevel vlevel);
    }

    public interface ByteCountListener {
        void onByteCountUpdated(long in, long out, long diffIn, long diffOut);
    }

    public static class LogItem {
        public final String message;

        public LogItem(String message) {
            this.message = message;
        }
    }

    // the running connection, kept by MainActivity while its screen is closed
    public static String savedGatewayIp;
    public static String savedGatewayIpv4;
    public static String savedCity;
    public static int savedLoginId;
    public static long savedStartSec = 0;
    public static int savedRegionIndex;

    /**
     * Copy-on-write sets let listeners register or unregister during a callback without breaking
     * the loop; adding the same listener twice keeps a single copy.
     */
    private static final Set<LogListener> logListeners = new CopyOnWriteArraySet<LogListener>();
    private static final Set<StateListener> stateListeners = new CopyOnWriteArraySet<StateListener>();
    private static final Set<ByteCountListener> byteCountListeners = new CopyOnWriteArraySet<ByteCountListener>();

    /**
     * Volatile, so getLastState on any thread sees the newest value; it is NOPROCESS until the
     * first update.
     */
    private static volatile String lastState = "NOPROCESS";
    private static long lastIn = 0;
    private static long lastOut = 0;

    public static void addLogListener(LogListener listener) {
        logListeners.add(listener);
    }

    public static void removeLogListener(LogListener listener) {
        logListeners.remove(listener);
    }

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static String getLastState() {
        return lastState;
    }

    public static void updateState(String state, int logLevel, ConnectionLevel level) {
        lastState = state;
        for (StateListener listener : stateListeners)
            listener.onStateChanged(state, logLevel, level);
    }

    /**
     * Synchronized, so the previous totals are read and replaced together with the diff. Example:
     * totals of 1000 in and then 1500 in give diffIn 500. On the first call the whole total is the
     * diff, because the previous totals start at zero.
     */
    public static synchronized void updateByteCount(long in, long out) {
        long diffIn = in - lastIn;
        long diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (ByteCountListener listener : byteCountListeners)
            listener.onByteCountUpdated(in, out, diffIn, diffOut);
    }

    public static void logMessage(String message) {
        LogItem item = new LogItem(message);
        for (LogListener listener : logListeners)
            listener.onLogItem(item);
    }
}
