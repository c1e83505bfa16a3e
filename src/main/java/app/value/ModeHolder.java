/*
 * Wraps one RequestType given at construction; getMode returns it unchanged, null included.
 */
package app.value;

import app.model.RequestType;

public class ModeHolder {
    RequestType mode;

    public ModeHolder(RequestType mode) {
        this.mode = mode;
    }

    public RequestType getMode() {
        return mode;
    }
}
