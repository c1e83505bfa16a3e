package app.model;

/**
 * Storage scope selector; FirestoreClient passes DATA when it resets the fetched version.
 */
public enum StorageScope {
    ROOT,
    DATA
}
