/*
 * Process-wide singleton holding one flag. The flag is volatile, so a value set on one thread is
 * seen by readers on others.
 */
package com.fentenor;

/**
 * Holds the editing flag for the whole process.
 */
public class m {
    private static final m INSTANCE = new m();
    private volatile boolean mEditing;

    public static m a() {
        return INSTANCE;
    }

    public boolean c() {
        return mEditing;
    }

    public void a(boolean editing) {
        mEditing = editing;
    }
}
