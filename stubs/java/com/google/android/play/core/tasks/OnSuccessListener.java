/*
 * Stand-in for Play Core's OnSuccessListener (com.google.android.play.core.tasks, 1.x API), part
 * of the app store's in-app updates, which cannot run here.
 */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
