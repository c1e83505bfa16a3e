// Local replacement of Firebase Firestore: reads JSON documents from a folder (see FirebaseFirestore).
package com.google.firebase.firestore;

/** A collection: a query over all documents of one collection folder, without filters. */
public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
        this.firestore = firestore;
        this.path = path;
    }

    private final FirebaseFirestore firestore;
    private final String path;

    public DocumentReference document(String documentId) {
        return new DocumentReference(new java.io.File(new java.io.File(firestore.rootDir(), path), documentId + ".json"));
    }
}
