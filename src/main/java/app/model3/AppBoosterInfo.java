/*
 * Holds one app's name, package, ignored and network-permission flags, a sort order, an icon and a
 * selection flag, and can be passed between components as a Parcelable. Only appName, packageName,
 * ignored and networkPermission go into the parcel, and the Parcel constructor reads them back in
 * that same order. A copy rebuilt from a parcel therefore has sortOrder 0, no icon and selected
 * true.
 */
package app.model3;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class AppBoosterInfo implements Parcelable {
    public static final Creator<AppBoosterInfo> CREATOR = new AppBoosterInfoCreator();
    /**
     * Network-related permission names; nothing in this class reads them.
     */
    public static final String[] PERMISSIONS = new String[]{"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE", "android.permission.CHANGE_WIFI_STATE", "android.permission.CHANGE_NETWORK_STATE"};
    public String appName;
    public String packageName;
    public boolean ignored;
    public boolean networkPermission;
    public int sortOrder;
    public Drawable icon;
    /**
     * Also true for objects rebuilt from a parcel, since field initializers run before the Parcel
     * constructor body.
     */
    public boolean selected = true;

    public AppBoosterInfo() {
    }

    protected AppBoosterInfo(Parcel in) {
        this.appName = in.readString();
        this.packageName = in.readString();
        // Each boolean travels as one byte, 1 for true and 0 for false, matching writeToParcel.
        this.ignored = in.readByte() != 0;
        this.networkPermission = in.readByte() != 0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.appName);
        dest.writeString(this.packageName);
        dest.writeByte((byte) (this.ignored ? 1 : 0));
        dest.writeByte((byte) (this.networkPermission ? 1 : 0));
    }

    public String toString() {
        return "AppBoosterInfo{mAppName='" + this.appName + ", mPackageName='" + this.packageName + ", mIgnored=" + this.ignored + ", mNetworkPermission=" + this.networkPermission + '}';
    }

    static class AppBoosterInfoCreator implements Creator<AppBoosterInfo> {
        @Override
        public final AppBoosterInfo createFromParcel(Parcel in) {
            return new AppBoosterInfo(in);
        }

        @Override
        public final AppBoosterInfo[] newArray(int size) {
            return new AppBoosterInfo[size];
        }
    }
}
