/*
 * Gets the app's display name in two steps: getAppNameResId reads the manifest label's resource
 * id, and getAppName resolves that id, or loads the literal label through the PackageManager when
 * it is 0.
 */
package com.mivorio.dev847049.app961748;

import android.content.Context;

/**
 * The app's name, as the manifest label gives it.
 */
final class AppInfo {
    private AppInfo() {
    }

    /** The label's string resource id, 0 when the label is a literal. */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int resId) {
        return resId > 0 ? context.getString(resId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
