// Stand-in for Gson's internal ObjectConstructor (com.google.gson.internal.ObjectConstructor).
package com.google.gson.b;

public interface h<T> {
    /** construct */
    T a();
}
