// Stand-in for the OpenVPN engine (de.blinkt.openvpn); it opens no tunnel.
package de.blinkt.openvpn.core;

/** Holds the current connection level; OpenVPNService sets it, the app queries it. */
public final class VpnStatus {

    private static volatile ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;

    private VpnStatus() {
    }

    public static void updateState(ConnectionStatus newLevel) {
        level = newLevel;
    }

    /** The VPN is up in any form: any level except not connected, disconnecting and auth failed. */
    public static boolean isVPNActive() {
        ConnectionStatus l = level;
        return l != ConnectionStatus.LEVEL_NOTCONNECTED
                && l != ConnectionStatus.LEVEL_DISCONNECTING
                && l != ConnectionStatus.LEVEL_AUTH_FAILED;
    }

    /** Connecting or connected. */
    public static boolean isRunning() {
        switch (level) {
            case LEVEL_STARTING:
            case LEVEL_START:
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
            case LEVEL_CONNECTING_SERVER_REPLIED:
            case LEVEL_CONNECTED:
                return true;
            default:
                return false;
        }
    }

    public static boolean isConnected() {
        return level == ConnectionStatus.LEVEL_CONNECTED;
    }
}
