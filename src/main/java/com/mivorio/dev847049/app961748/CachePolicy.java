/*
 * Checks whether external storage is mounted. isDownloadAllowed only delegates to
 * isStorageAvailable, so downloads are allowed under exactly the same condition as cache use.
 */
package com.mivorio.dev847049.app961748;

import android.os.Environment;

/**
 * Whether the audio cache can be used now. The cache directory is on external storage (see
 * AudioCacheMap.getDirectory), so both answers follow that storage's state.
 */
final class CachePolicy {

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isDownloadAllowed() {
        return isStorageAvailable();
    }
}
