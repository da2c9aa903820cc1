/*
 * Immutable value passed to OnAdHocReceivedData; the constructor takes any string without checking
 * it against the two states.
 */
package com.fentenor.adhocsdk;

/**
 * The outcome of a flag refresh: "EXPERIMENT_OK" when the server answered with the flags,
 * "EXPERIMENT_FAILED" otherwise.
 */
public class ExperimentFlags {
    private final String mFlagState;

    public ExperimentFlags(String flagState) {
        mFlagState = flagState;
    }

    public String getFlagState() {
        return mFlagState;
    }
}
