/*
 * Three connection states, which StateMessage pairs with an optional message.
 */
package app.model;

public enum VpnState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
