package app.keys;

/**
 * Names shared with the remote store: collections, fields and document ids.
 */
public class BridgeValues {

    // The stored version before anything was fetched: every document is newer.
    public static long getInitialVersion() {
        return 0L;
    }

    // Collection of the config documents.
    public static String getConfigCollection() {
        return "config";
    }

    // Collection of the server documents.
    public static String getServerCollection() {
        return "servers";
    }

    // Field holding a document's version.
    public static String getVersionField() {
        return "version";
    }

    // Field holding the connection mode a server document is for.
    public static String getModeField() {
        return "mode";
    }

    public static String getMetaDocument() {
        return "meta";
    }

    public static String getAdUnitsDocument() {
        return "ad_units";
    }

    public static String getPresetsDocument() {
        return "presets";
    }

    public static String getRegionsDocument() {
        return "regions";
    }

    public static String getStringsDocument() {
        return "strings";
    }

    public static String getAppsDocument() {
        return "apps";
    }
}
