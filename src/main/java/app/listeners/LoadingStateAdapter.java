package app.listeners;

/**
 * Leaves onLoadingChanged empty, so subclasses only implement onConnectedChanged.
 */
public abstract class LoadingStateAdapter implements StateListener {
    @Override
    public void onLoadingChanged(boolean loading) {

    }
}
