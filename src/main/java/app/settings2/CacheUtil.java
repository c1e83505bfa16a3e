package app.settings2;

import android.content.Context;

import app.keys.BridgeValues;
import app.model.StorageScope;

import java.io.File;

public class CacheUtil {

    /**
     * Drops the saved servers, forgets which remote data was fetched, so the next start fetches
     * it all again, and empties the cache folder.
     */
    public static void clearCache(Context context) {
        CacheEvictor.clearCache();
        StorageSettings.setFetchedVersion(StorageScope.ROOT, BridgeValues.getInitialVersion());
        StorageSettings.setFetchedVersion(StorageScope.DATA, BridgeValues.getInitialVersion());
        delete(context.getCacheDir());
    }

    private static void delete(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            delete(file);
            file.delete();
        }
    }
}
