// Stand-in for Gson's ExclusionStrategy. The reflective factory asks it without passing the
// field, so it cannot hand on to com.google.gson.ExclusionStrategy: true skips the field.
package com.google.gson;

public interface a_2 {
    boolean a();
}
