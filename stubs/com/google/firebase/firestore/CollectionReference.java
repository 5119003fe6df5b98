// Stand-in for Cloud Firestore (not served by any registry): one in-process collection, also its whole-collection query.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Map;

public class CollectionReference extends Query {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(String name) {
        super(name);
    }

    public DocumentReference document(String id) {
        // Firestore also accepts a slash-separated path to a document in a subcollection; here any
        // slash throws.
        if (id == null || id.isEmpty() || id.contains("/")) throw new IllegalArgumentException("Invalid document id: " + id);
        return new DocumentReference(collection, id);
    }

    /** Stores a copy of the fields under a new random 20-character id. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        Map<String, Object> fields = FirebaseFirestore.copyFields(data);
        String id;
        synchronized (FirebaseFirestore.LOCK) {
            Map<String, Map<String, Object>> docs = FirebaseFirestore.docs(collection);
            do {
                StringBuilder b = new StringBuilder(20);
                for (int i = 0; i < 20; i++) b.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
                id = b.toString();
            } while (docs.containsKey(id));
            docs.put(id, fields);
        }
        return Task.forResult(new DocumentReference(collection, id));
    }
}
