// Local replacement of Firebase Firestore: reads JSON documents from a folder (see FirebaseFirestore).
package com.google.firebase.firestore;

/**
 * Settings of the local Firestore replacement. Only the persistence flag is kept; it is recorded
 * but changes nothing, because documents are always read from the local folder.
 */
public final class FirebaseFirestoreSettings {

    private final boolean persistenceEnabled;

    private FirebaseFirestoreSettings(Builder builder) {
        this.persistenceEnabled = builder.persistenceEnabled;
    }

    public boolean isPersistenceEnabled() {
        return persistenceEnabled;
    }

    public static final class Builder {

        private boolean persistenceEnabled = true;

        public Builder() {
        }

        public Builder setPersistenceEnabled(boolean enabled) {
            this.persistenceEnabled = enabled;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(this);
        }
    }
}
