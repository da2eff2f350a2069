/*
 * Callback contract with only a success method.
 */
package com.lw.plsapidal.core;

public interface SimpleCallback<T> {
    void done(T done);
}
