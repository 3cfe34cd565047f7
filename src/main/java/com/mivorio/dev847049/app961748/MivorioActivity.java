/*
 * Base activity for the screens that works out the Up target at run time. onCreate calls the
 * subclass's setContentView. It then either hides the action bar or shows the Up arrow, according
 * to isParentReachable. getSupportParentActivityIntent, which AppCompat uses for Up navigation,
 * asks ParentChecker for the first name in getParentClassNamesArray that the package manager knows
 * as a declared activity. The other abstract methods and the empty hooks are left for subclasses
 * to fill in.
 */
package com.mivorio.dev847049.app961748;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the album screens: sets the content view, shows or hides the action bar and, when the
 * parent screen ("activity_000") is reachable, the Up arrow that returns to it.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether one of the screen's parent class names is an activity this app declares.
     */
    public static class ParentChecker {
        /**
         * The style argument is not used; the answer depends only on whether any parent name
         * resolves.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            return getParentClassName(activity) != null;
        }

        static String getParentClassName(MivorioActivity activity) {
            // Names are tried in array order and the first declared one wins. A null array, or no
            // name that resolves, gives null.
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        // getActivityInfo throws NameNotFoundException for a class the manifest
                        // does not declare, so reaching the return means the name resolved. The
                        // ComponentName ties the name to this activity's package.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not declared, try the next name
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else {
                // The arrow only appears when the subclass reports a reachable parent. Pressing it
                // depends on getSupportParentActivityIntent below finding a declared class.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateBaseMenu) {
        // inflater and inflateBaseMenu are ignored, and the framework's default result is
        // returned.
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Hook for a toolbar colour swatch; -1 means no colour. Nothing supplies a swatch, so it is
     * not called here.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Up goes to the first declared parent class; without one there is no Up.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        // Up needs both the subclass flag and a declared class. A null intent leaves Up with no
        // target.
        String parent = isParentReachable() ? ParentChecker.getParentClassName(this) : null;
        return parent != null ? new Intent().setClassName(this, parent) : null;
    }
}
