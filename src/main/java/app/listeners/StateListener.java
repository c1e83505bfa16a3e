package app.listeners;

/**
 * Callbacks for loading and connection state, each a boolean toggle.
 */
public interface StateListener {
    void onLoadingChanged(boolean loading);

    void onConnectedChanged(boolean connected);
}
