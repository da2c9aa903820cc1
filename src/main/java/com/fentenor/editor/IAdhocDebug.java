/*
 * Callback for a debug request: onStart first, then success or failure text.
 */
package com.fentenor.editor;

public interface IAdhocDebug {
    public void onStart();
    public void onSuccess(String resultSuccess);
    public void onFailed(String resultFailed);
}
