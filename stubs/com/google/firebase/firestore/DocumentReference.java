// Stand-in for Cloud Firestore (not served by any registry): a reference to one document of a collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class DocumentReference {
    final String collection;
    private final String id;

    DocumentReference(String collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** A copy of the document as it is now; a missing document gives a snapshot with no data. */
    public Task<DocumentSnapshot> get() {
        return Task.forResult(snapshot());
    }

    /** Removes the document; deleting a missing document also succeeds. */
    public Task<Void> delete() {
        synchronized (FirebaseFirestore.LOCK) {
            FirebaseFirestore.docs(collection).remove(id);
        }
        return Task.forResult(null);
    }

    DocumentSnapshot snapshot() {
        synchronized (FirebaseFirestore.LOCK) {
            return new DocumentSnapshot(id, FirebaseFirestore.docs(collection).get(id));
        }
    }

    @Override
    public String toString() {
        return collection + "/" + id;
    }
}
