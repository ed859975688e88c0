/*
 * Callback that receives whole-percent progress values.
 */
package com.fenvebex.dohanybolt.kereso.database;

public interface ProgressListener {
    public void onProgress(int progress);
}
