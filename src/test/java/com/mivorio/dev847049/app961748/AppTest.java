/*
 * Robolectric tests of the screens. One checks the launcher's list of titles and the screen a
 * click opens. The other checks that the Up button is shown and resolves only when a screen's
 * declared parent exists. Screen is a minimal subclass of the base activity whose parent names
 * come from a static field that a test sets before building it.
 */
package com.mivorio.dev847049.app961748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** A screen built on the base class, whose parent names are given. */
    public static class Screen extends MivorioActivity {
        /**
         * Static because Robolectric creates the activity itself; a test must set it before
         * buildActivity.
         */
        static String[] parents;
        @Override protected void setContentView() { setContentView(new android.widget.FrameLayout(this)); }
        @Override protected boolean isToolbarEnabled() { return true; }
        /**
         * ParentChecker decides this for the screen; the orphan test expects false when the only
         * parent name matches no class.
         */
        @Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
        @Override public String[] getParentClassNamesArray() { return parents; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected String getActivityTitleForAnalytics() { return ""; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    }

    @Test
    public void launcherListsTheScreensAndOpensThePickedOne() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        // The launcher's list is expected to be the first child of the content view.
        ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        String[] expected = {"Morning Chimes", "Spoken Word", "Sine Studies", "Night Radio", "Bell Tones", "Counting Songs", "Noise Garden", "Evening Drones"};
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], list.getAdapter().getItem(i));
            System.out.println("Home screen lists: " + list.getAdapter().getItem(i));
        }
        // Position 3 is "Night Radio", and clicking it must start Audio522576.
        shadowOf(list).performItemClick(3);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev847049.app961748.Audio522576", started.getComponent().getClassName());
    }

    @Test
    public void upReachesTheHomeScreenOnlyWhenItIsDeclared() throws Exception {
        // An album screen names the home screen as its parent, shows Up and goes there.
        new Host();
        Audio522559 screen = Robolectric.buildActivity(Audio522559.class).setup().get();
        assertTrue(screen.isParentReachable());
        // The DISPLAY_HOME_AS_UP bit being set means the Up arrow is shown.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(Activity000.class.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());

        // A parent name that matches no class: the screen must hide Up and return no parent
        // intent.
        Screen.parents = new String[] {"com.mivorio.dev847049.app961748.Nowhere"};
        Screen orphan = Robolectric.buildActivity(Screen.class).setup().get();
        assertFalse(orphan.isParentReachable());
        assertTrue((orphan.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) == 0);
        assertNull(orphan.getSupportParentActivityIntent());
    }
}
