package app.listeners;

/**
 * Leaves onLoadingChanged empty, so subclasses only implement onConnectedChanged.
 */
public abstract class ConnectionStateAdapter implements StateListener {
    @Override
    public void onLoadingChanged(boolean loading) {

    }
}
