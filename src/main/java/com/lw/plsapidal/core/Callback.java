/*
 * Callback contract with one method for a result and one for an error.
 */
package com.lw.plsapidal.core;

public interface Callback<T, U> {
    void done(T done);
    void error(U error);
}
