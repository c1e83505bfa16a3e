package app.core.base.permission.guide;

import android.app.Activity;

/**
 * Guides the user to a permission on a host screen: its page explains the permission and, on
 * confirm, takes the user to where it is granted.
 */
public abstract class BasePermissionGuide {
    final Activity host;
    final int requestCode;
    final String[] permissions;
    private BasePermissionPage page;

    public BasePermissionGuide(Activity host, int requestCode, String[] permissions) {
        this.host = host;
        this.requestCode = requestCode;
        this.permissions = permissions;
    }

    public final void setPage(BasePermissionPage page) {
        this.page = page;
    }

    /** Shows the guide's page over its host. */
    public final void show() {
        page.show();
    }
}
