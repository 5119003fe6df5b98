/*
 * Defines a single no-argument callback that callers run through execute().
 */
package com.caldemex;

public interface Action {

    void execute();
}
