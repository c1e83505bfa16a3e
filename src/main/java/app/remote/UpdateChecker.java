/*
 * Picks at most one dialog to show on the given activity, based on the ConnectionSettings returned
 * by StorageSettings.getMetaSettings. A port above 400 opens the update dialog. Its two buttons
 * behave the same way: they may finish the activity, and then they open the settings host as a
 * link. Otherwise, a retry count of exactly 1 with a non-empty remote id shows that id as a
 * notice, but only when the notice preset allows it.
 */
package app.remote;

import android.app.Activity;
import android.text.TextUtils;

import com.sellanex.app.R;

import app.model2.ConnectionSettings;
import app.model2.PresetServers;
import app.model2.ServerProfile;
import app.ui.dialog.MessageDialog;
import app.ui.dialog.UpdateDialog;
import app.util.IntentUtil;
import app.settings2.StorageSettings;

/**
 * Shows the update dialog or a notice message based on the stored settings.
 */
public class UpdateChecker {

    /**
     * Used to build the dialogs, load string resources and finish the screen; the checker keeps it
     * for its whole life.
     */
    private Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the update dialog when the stored port value is above 400,
     * otherwise shows the notice message if one is set.
     */
    public void showUpdateDialog() {
        // Read once and captured by both button callbacks, so the link opened at click time is the
        // host read here.
        final ConnectionSettings settings = StorageSettings.getMetaSettings();

        if (400 < settings.getPort()) {
            UpdateDialog.Builder builder = new UpdateDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.string_update));
            builder.setCancelable(false);
            builder.setMessage(activity.getString(R.string.string_update_now));
            builder.setOkCallback(new UpdateDialog.ButtonCallback() {
                @Override
                public void onClick() {
                    // The update preset is looked up at click time. The activity finishes only
                    // when that preset exists, is allowed and has a host other than "0". The link
                    // is opened in every case, including right after finish is called.
                    ServerProfile profile = PresetServers.findUpdatePreset();
                    if (profile != null && profile.isAllowed() && !"0".equals(profile.getHost())) {
                        activity.finish();
                    }
                    IntentUtil.openLinkOrFallback(activity, settings.getHost(), null);
                }
            });
            // Closing runs the same steps as OK, so closing the dialog also opens the link.
            builder.setCloseCallback(new UpdateDialog.ButtonCallback() {
                @Override
                public void onClick() {
                    ServerProfile profile = PresetServers.findUpdatePreset();
                    if (profile != null && profile.isAllowed() && !"0".equals(profile.getHost())) {
                        activity.finish();
                    }
                    IntentUtil.openLinkOrFallback(activity, settings.getHost(), null);
                }
            });
            builder.show();
        } else if (settings.getRetryCount() == 1) {
            // TextUtils.isEmpty covers both null and empty text. The remote id becomes the dialog
            // message, so without it there is nothing to show.
            if (TextUtils.isEmpty(settings.getRemoteId())) {
                return;
            }
            ServerProfile profile = PresetServers.findNoticePreset();
            if (profile != null && profile.isAllowed() && !"0".equals(profile.getHost())) {
                MessageDialog.Builder builder = new MessageDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.string_notice));
                builder.setMessage(settings.getRemoteId());
                builder.setCancelable(false);
                builder.setButtonText(activity.getString(R.string.string_ok));
                // Both callbacks are empty, so pressing either button does nothing beyond what
                // MessageDialog does itself.
                builder.setOkCallback(new MessageDialog.ButtonCallback() {
                    @Override
                    public void onClick() {
                        // Dismiss callback for message dialog
                    }
                });
                builder.setCloseCallback(new MessageDialog.ButtonCallback() {
                    @Override
                    public void onClick() {
                        // Close callback for message dialog
                    }
                });
                builder.show();
            }
        }
    }
}
