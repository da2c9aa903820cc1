/*
 * Exposes a single integer count through getRealCount.
 */
package com.fentenor.editor;

public interface IAdhocCount {
    public int getRealCount();
}
