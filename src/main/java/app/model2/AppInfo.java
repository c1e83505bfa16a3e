/*
 * Mutable holder, filled through setters, for an app's package name, icon and display label;
 * AppSelectionStore reads lists of it back from preferences.
 */
package app.model2;

import android.graphics.drawable.Drawable;

public class AppInfo {
    private String packageName;
    private Drawable icon;
    private String label;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
