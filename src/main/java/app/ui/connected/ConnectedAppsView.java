/*
 * A LinearLayout whose countView receives the connected app count text from ConnectedAppsManager.
 */
package app.ui.connected;

import android.widget.LinearLayout;
import android.widget.TextView;

public class ConnectedAppsView extends LinearLayout {
    public TextView countView;

    protected ConnectedAppsView() {
        super(null);
    }
}
