package app.listeners;

/**
 * Leaves onAdDone empty, so subclasses only implement onAdLoaded.
 */
public abstract class LoadingStateAdapter implements StateListener {
    @Override
    public void onAdDone(boolean clicked) {

    }
}
