package app.ui.holder;

import android.view.View;

import com.sellanex.app.R;
import com.sellanex.app.uis.HmA;

import app.settings2.AppSettings;

/**
 * Home's theme switch: a tap swaps the dark and the light theme and redraws the screen.
 */
public class ThemeHolder {

    public ThemeHolder(final HmA activity) {
        View buttonTheme = activity.findViewById(R.id.buttonTheme);
        buttonTheme.setActivated(AppSettings.isDarkTheme());
        buttonTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setDarkTheme(!AppSettings.isDarkTheme());
                activity.recreate();
            }
        });
    }

    public void unregisterBus() {
    }
}
