package app.listeners;

/**
 * Leaves onConnectedChanged empty, so subclasses only implement onLoadingChanged.
 */
public abstract class ConnectionStateAdapter implements StateListener {
    @Override
    public void onConnectedChanged(boolean connected) {

    }
}
