/*
 * Holds one cached file's name, category, image name, size, modification time and a changeable
 * viewed flag. Sorting orders files by lastModified, oldest first, while equals and hashCode look
 * only at the name, so two files can sort as equal without being equal.
 */
package com.zaldafen.lessonsforlife;

/**
 * Represents a single cached file
 */
final class CachedFile implements Comparable {
    final String name;
    final String category;
    final String imageName;
    final long size, lastModified;
    boolean viewed;

    @Override
    public final int compareTo(Object o) {
        // Any argument that is not a CachedFile throws ClassCastException. Long.compare gives the
        // sign without the overflow that subtracting two longs can cause.
        CachedFile other = (CachedFile) o;
        return Long.compare(this.lastModified, other.lastModified);
    }

    CachedFile(String name, String category, String imageName, long size, long lastModified, boolean viewed) {
        this.name = name;
        this.category = category;
        this.imageName = imageName;
        this.size = size;
        this.lastModified = lastModified;
        this.viewed = viewed;
    }

    @Override
    public final String toString() {
        return name + " " + category + " " + imageName + " " + size + " " + lastModified + " " + viewed;
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof CachedFile)) {
            return false;
        }
        CachedFile other = (CachedFile) o;
        // Only check for same name
        return this.name.equals(other.name);
    }

    @Override
    public final int hashCode() {
        // Equal names give equal hashes, so hashed sets and maps find an equal file.
        return name.hashCode();
    }
}
