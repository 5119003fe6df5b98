/*
 * Wraps a write of one value to one named field of one document as a Firestore transaction
 * function. It reads nothing first, and Firestore's update fails if the document does not exist.
 */
package com.zaldafen.lessonsforlife;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.Transaction;

final class FieldUpdateTransaction implements Transaction.Function {
    final CommunityQuotesManager manager;
    final DocumentReference doc;
    final String field;
    final Object value;

    FieldUpdateTransaction(CommunityQuotesManager manager, DocumentReference documentToUpdate,
                           String fieldName, Object newValue) {
        this.manager = manager;
        doc = documentToUpdate;
        field = fieldName;
        value = newValue;
    }

    @Override
    public Object apply(Transaction transaction) {
        transaction.update(doc, field, value);
        // The transaction has no result to return.
        return null;
    }
}
