package testutil;

import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host device's DRM: Robolectric's MediaDrm has no native part and answers no property, so
 * this one gives the device-unique id a phone's Widevine would.
 */
@Implements(MediaDrm.class)
public class DeviceMediaDrm {

    @Implementation
    protected byte[] getPropertyByteArray(String propertyName) {
        return "robolectric-device-0001".getBytes();
    }
}
