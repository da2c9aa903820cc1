/*
 * Callback that ad invokes once per request, on that request's own thread.
 */
package com.fentenor;

/**
 * Hears how a request ended: onSuccess when the server answered, whatever its status; onFailed
 * when no answer came.
 */
public interface ac {
    void onFailed(ae request, af result);

    void onSuccess(ae request, af result);
}
