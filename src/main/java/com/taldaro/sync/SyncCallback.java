/*
 * Callbacks reporting a sync operation's start, success and failure.
 */
package com.taldaro.sync;

public interface SyncCallback {
    void onStart();

    void onSuccess();

    void onFailure();
}
