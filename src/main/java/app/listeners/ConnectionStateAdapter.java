package app.listeners;

/**
 * Leaves onAdLoaded empty, so subclasses only implement onAdDone.
 */
public abstract class ConnectionStateAdapter implements StateListener {
    @Override
    public void onAdLoaded(boolean loaded) {

    }
}
