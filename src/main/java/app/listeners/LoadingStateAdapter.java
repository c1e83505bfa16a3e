package app.listeners;

/**
 * Leaves onConnectedChanged empty, so subclasses only implement onLoadingChanged.
 */
public abstract class LoadingStateAdapter implements StateListener {
    @Override
    public void onConnectedChanged(boolean connected) {

    }
}
