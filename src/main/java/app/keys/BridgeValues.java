package app.keys;

/**
 * Names shared with the remote store: collections, fields and document ids.
 */
public class BridgeValues {

    // The stored version before anything was fetched: every document is newer.
    public static long getMaxSize() {
        return 0L;
    }

    // Collection of the config documents.
    public static String getRegion() {
        return "config";
    }

    // Collection of the server documents.
    public static String getDeviceName() {
        return "servers";
    }

    // Field holding a document's version.
    public static String getLabelOne() {
        return "version";
    }

    // Field holding the connection mode a server document is for.
    public static String getPrimaryLabel() {
        return "mode";
    }

    public static String getPathZero() {
        return "meta";
    }

    public static String getPathOne() {
        return "ad_units";
    }

    public static String getPathTwo() {
        return "presets";
    }

    public static String getPathThree() {
        return "regions";
    }

    public static String getPathFive() {
        return "strings";
    }

    public static String getPathSix() {
        return "apps";
    }
}
