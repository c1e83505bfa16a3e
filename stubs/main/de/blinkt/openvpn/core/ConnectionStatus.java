// Stand-in for the OpenVPN engine (de.blinkt.openvpn); it opens no tunnel.
package de.blinkt.openvpn.core;

/** Levels of the VPN connection, as the app reads them from the status broadcast. */
public enum ConnectionStatus {
    LEVEL_NOTCONNECTED,
    LEVEL_STARTING,
    LEVEL_START,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTED,
    LEVEL_VPNPAUSED,
    LEVEL_AUTH_FAILED,
    LEVEL_DISCONNECTING
}
