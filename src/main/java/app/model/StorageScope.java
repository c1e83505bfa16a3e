package app.model;

/**
 * Storage scope selector; FirestoreClient passes DATA when it resets the stored long.
 */
public enum StorageScope {
    ROOT,
    DATA
}
