/*
 * A single-method callback that delivers a TrackDetails result to its caller.
 */
package com.mivorio.dev847049.app961748;

/**
 * Receives a file's tags; null when they could not be read.
 */
interface InfoCallback {
    void onInfo(TrackDetails details);
}
