// Stand-in for Cloud Firestore (not served by any registry): reads and buffered updates of one atomic transaction.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/** Used only inside FirebaseFirestore.runTransaction, which holds the global lock throughout. */
public class Transaction {
    public interface Function<T> {
        T apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private record Write(DocumentReference doc, String field, Object value) {}

    private final List<Write> writes = new ArrayList<>();

    Transaction() {}

    /** The document as committed before this transaction (its own updates are not visible). */
    public DocumentSnapshot get(DocumentReference doc) throws FirebaseFirestoreException {
        // Unlike Firestore, which rejects a read after a write in the same transaction, reads here
        // are allowed at any point.
        return doc.snapshot();
    }

    /** Buffers setting one field; the commit fails with NOT_FOUND if the document does not exist. */
    public Transaction update(DocumentReference doc, String field, Object value) {
        if (field == null || field.isEmpty()) throw new IllegalArgumentException("Invalid field name: " + field);
        writes.add(new Write(doc, field, FirebaseFirestore.copy(value)));
        return this;
    }

    /** Checks every write, then applies them all; called with the global lock held. */
    void commit() throws FirebaseFirestoreException {
        for (Write w : writes) {
            if (!FirebaseFirestore.docs(w.doc.collection).containsKey(w.doc.getId())) {
                throw new FirebaseFirestoreException("No document to update: " + w.doc, FirebaseFirestoreException.Code.NOT_FOUND);
            }
        }
        for (Write w : writes) FirebaseFirestore.docs(w.doc.collection).get(w.doc.getId()).put(w.field, w.value);
    }
}
