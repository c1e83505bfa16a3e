// Local replacement of Firebase Firestore: reads JSON documents from a folder instead of a server.
package com.google.firebase.firestore;

import android.content.Context;

import java.io.File;
import java.util.Objects;

import ss.OLOApplication;

/**
 * Entry point of the local Firestore replacement. Documents live in a folder, one sub-folder per
 * collection and one JSON file per document: {@code <dir>/<collection>/<documentId>.json}, each
 * file holding one JSON object. The folder is the system property {@value #DIR_PROPERTY} when set,
 * else {@code <application files dir>/firestore}. It is looked up on each query, not cached.
 */
public final class FirebaseFirestore {

    /** System property naming the folder that holds the collections. */
    public static final String DIR_PROPERTY = "firestore.dir";

    private static FirebaseFirestore instance;

    private volatile FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    /**
     * A collection by its slash-separated path ("servers", or "a/doc/sub" for a sub-collection,
     * read from {@code <dir>/a/doc/sub/}). The path needs an odd number of non-empty segments.
     */
    public CollectionReference collection(String collectionPath) {
        Objects.requireNonNull(collectionPath, "collectionPath");
        String[] segments = collectionPath.split("/", -1);
        if (segments.length % 2 == 0) {
            throw new IllegalArgumentException("Invalid collection reference. Collection references "
                    + "must have an odd number of segments, but " + collectionPath + " has "
                    + segments.length);
        }
        for (String segment : segments) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("Invalid path: " + collectionPath);
            }
        }
        return new CollectionReference(this, collectionPath);
    }

    /** The folder holding the collections; fails when neither the property nor a context is set. */
    File rootDir() {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir != null && !dir.isEmpty()) {
            return new File(dir);
        }
        Context context = OLOApplication.Companion.getContext();
        if (context == null) {
            throw new IllegalStateException("No Firestore folder: set -D" + DIR_PROPERTY
                    + " or start the application first");
        }
        return new File(context.getFilesDir(), "firestore");
    }
}
