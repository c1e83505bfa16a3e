package app.listeners;

/**
 * Callbacks of an ad: its load ended, loaded or not; it is done with, closed or not shown (false)
 * or clicked (true).
 */
public interface StateListener {
    void onAdDone(boolean clicked);

    void onAdLoaded(boolean loaded);
}
