package com.mivorio.dev847049.app961748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.widget.ListView;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** A screen built on the base class, whose parent names are given. */
    public static class Screen extends MivorioActivity {
        static String[] parents;
        @Override protected void setContentView() { setContentView(new android.widget.FrameLayout(this)); }
        @Override protected boolean isToolbarEnabled() { return true; }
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
        ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        String[] expected = {"Morning Chimes", "Spoken Word", "Sine Studies", "Night Radio", "Bell Tones", "Counting Songs", "Noise Garden", "Evening Drones"};
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], list.getAdapter().getItem(i));
            System.out.println("Home screen lists: " + list.getAdapter().getItem(i));
        }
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
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(Activity000.class.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());

        Screen.parents = new String[] {"com.mivorio.dev847049.app961748.Nowhere"};
        Screen orphan = Robolectric.buildActivity(Screen.class).setup().get();
        assertFalse(orphan.isParentReachable());
        assertTrue((orphan.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) == 0);
        assertNull(orphan.getSupportParentActivityIntent());
    }

    @Test
    public void requestIdsNeverRepeatAndAreNotNegative() {
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 1000; i++) {
            int id = IdGenerator.next();
            assertTrue(id >= 0);
            assertTrue(seen.add(id));
        }
    }

    @Test
    public void themeColoursFallBackWhenTheThemeHasNone() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Resources.Theme bare = app.getResources().newTheme();
        assertEquals(0xDFFFFFFF, ThemeUtils.getTextColor(bare));
        assertEquals(0x80123456, ThemeUtils.getSecondaryColor(bare, 0xFF123456));
        assertEquals(0, ThemeUtils.resolveColor(app, R.attr.toolbar_theme));
        // The app theme's toolbar overlay gives white text and a dimmer secondary colour.
        app.setTheme(R.style.AppTheme);
        int overlay = ThemeUtils.resolveResourceId(app, R.attr.toolbar_theme);
        assertTrue(overlay != 0);
        Resources.Theme toolbar = ThemeUtils.loadTheme(app, overlay);
        int text = ThemeUtils.getTextColor(toolbar);
        assertEquals(0xFFFFFF, text & 0xFFFFFF);
        assertTrue((ThemeUtils.getSecondaryColor(toolbar, text) >>> 24) < (text >>> 24));
    }
}
