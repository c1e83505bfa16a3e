/*
 * Base for popups shown outside the app; each start records the show time that PopupLauncher
 * checks before launching another.
 */
package app.popup;

import app.adapter.BaseActivity;

public abstract class ExternalPopupActivity extends BaseActivity {
    @Override
    public final boolean isPopupAllowed() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        PopupPrefs.recordShowTime();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
