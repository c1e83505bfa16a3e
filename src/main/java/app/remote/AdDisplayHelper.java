package app.remote;

import android.content.Context;

import app.ui.dialog.NoticeDialog;
import app.settings2.AppSettings;
import app.settings2.StorageSettings;

public class AdDisplayHelper {

    /**
     * shouldShowRateDialog also advances the stored counter, so every call here counts as a launch.
     */
    public static void showRateDialogIfNeeded(Context context) {
        if (!shouldShowRateDialog()) {
            return;
        }
        NoticeDialog dialog = new NoticeDialog(context);
        dialog.show();
    }

    // Advances the stored counter modulo the configured interval; true on the last step of each cycle.
    private static boolean shouldShowRateDialog() {
        int target = StorageSettings.getRateDialogInterval();
        // A zero or negative interval disables the dialog and leaves the counter untouched.
        if (target <= 0) {
            return false;
        }
        // Accepted terms suppress the dialog before the counter advances.
        if (AppSettings.hasAcceptedTerms()) {
            return false;
        }

        int count = AppSettings.getLaunchCount() + 1;
        count %= target;
        AppSettings.setLaunchCount(count);
        // With target 3 the counts run 1, 2, 0, 1, 2, so the dialog shows every third call.
        return count == target - 1;
    }
}
