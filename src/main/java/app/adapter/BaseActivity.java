package app.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the small windows that show over whatever is on screen: hints and popups. A subclass
 * gives its content view and the window's look; the window closes on back when cancelable, on a
 * touch outside when asked, and after the auto-dismiss delay when it has one.
 */
public abstract class BaseActivity extends Activity {
    /** True when the window was finished before its views were set up. */
    public boolean finishedEarly;
    private boolean viewsReady;
    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            onDismissRequested();
        }
    };

    public boolean isCancelable() {
        return false;
    }

    /** Milliseconds until the window closes by itself; 0 keeps it open. */
    public long getAutoDismissDelay() {
        return 0L;
    }

    public int getWindowGravity() {
        return android.view.Gravity.CENTER;
    }

    public int getWindowAnimations() {
        return 0;
    }

    public float getDimAmount() {
        return 0.5F;
    }

    public abstract View createContentView();

    public boolean isFullScreen() {
        return true;
    }

    public boolean isDismissOnOutsideTouch() {
        return false;
    }

    public void setupViews() {
    }

    public void onDismissRequested() {
        finish();
    }

    public boolean isDraggable() {
        return false;
    }

    public int getWindowFormat() {
        return android.graphics.PixelFormat.OPAQUE;
    }

    public boolean isPopupAllowed() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setFormat(getWindowFormat());
        window.setGravity(getWindowGravity());
        window.setWindowAnimations(getWindowAnimations());
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(getDimAmount());
        setFinishOnTouchOutside(isDismissOnOutsideTouch());
        View content = createContentView();
        if (content != null) {
            setContentView(content);
        }
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                isFullScreen() ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        setupViews();
        viewsReady = true;
        if (getAutoDismissDelay() > 0) {
            window.getDecorView().postDelayed(dismissTask, getAutoDismissDelay());
        }
    }

    @Override
    public void onBackPressed() {
        if (isCancelable()) {
            onDismissRequested();
        }
    }

    @Override
    public void finish() {
        if (!viewsReady) {
            finishedEarly = true;
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(dismissTask);
        super.onDestroy();
    }
}
