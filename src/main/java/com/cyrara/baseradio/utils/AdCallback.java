/*
 * Receives 0 when an interstitial closes and 1 when none could be shown.
 */
package com.cyrara.baseradio.utils;

/**
 * Callback when an ad was closed or could not be shown
 */
public interface AdCallback {
    void callback(int status);
}
