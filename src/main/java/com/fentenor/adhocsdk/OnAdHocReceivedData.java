/*
 * Callback through which an asynchronous flag request hands back its ExperimentFlags.
 */
package com.fentenor.adhocsdk;

public interface OnAdHocReceivedData {
    void onReceivedData(ExperimentFlags experimentFlags);
}
