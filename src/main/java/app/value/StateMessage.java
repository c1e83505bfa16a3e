/*
 * Pairs a VpnState with a text message. Either may be null, and hasState and hasMessage report
 * which of the two was supplied.
 */
package app.value;

import app.model.VpnState;

public class StateMessage {
    VpnState state;
    String message;
    public StateMessage(VpnState state, String message) {
        this.state = state;
        this.message = message;
    }
    public VpnState getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    public boolean hasState() {
        return this.state != null;
    }

    public boolean hasMessage() {
        return this.message != null;
    }
}
