// Stand-in for Cloud Firestore (not served by any registry): a top-level field name used as a path.
package com.google.firebase.firestore;

public final class FieldPath {
    final String name;

    private FieldPath(String name) {
        this.name = name;
    }

    /** The path of one field, taken literally (no dot splitting). */
    public static FieldPath of(String name) {
        // Firestore's of takes several segments; this takes one.
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Invalid field name: " + name);
        return new FieldPath(name);
    }
}
