/*
 * STAND-IN for Play Core's completion listener (see Task in this folder).
 */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {

    void onComplete(Task<ResultT> task);
}
