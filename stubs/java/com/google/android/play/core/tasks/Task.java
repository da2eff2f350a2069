/*
 * Stand-in for Play Core's Task (com.google.android.play.core.tasks, 1.x API), part of the app
 * store's in-app updates, which cannot run here. The store answers at once, so a task is made
 * finished; its listeners run on the main thread, also those added after it finished.
 */
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Final here, with only the two listener methods, whereas Play Core's Task is abstract and also
 * offers getResult, isComplete, isSuccessful and getException.
 */
public final class Task<ResultT> {
    private final ResultT result;
    private final Exception exception;

    private Task(ResultT result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <ResultT> Task<ResultT> succeeded(ResultT result) {
        return new Task<>(result, null);
    }

    public static <ResultT> Task<ResultT> failed(Exception exception) {
        return new Task<>(null, exception);
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        if (exception == null)
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        if (exception != null)
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(exception));
        return this;
    }
}
