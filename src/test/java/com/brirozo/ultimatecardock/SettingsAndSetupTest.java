/*
 * Robolectric checks on the settings menu and the setup wizard. Every entry in Settings.SCREENS is
 * clicked, must start its screen, and that screen must come up without finishing. The wizard is
 * paged from its first button through to its last page, whose button closes it.
 */
package com.brirozo.ultimatecardock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class SettingsAndSetupTest extends AppTest {

    @Test
    public void settingsOpensEachOfItsScreens() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // The menu's list is the first child of the content view, and list position i maps to
        // Settings.SCREENS[i].
        ListView list = (ListView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < Settings.SCREENS.length; i++) {
            list.performItemClick(null, i, i);
            Intent started = shadowOf(settings).getNextStartedActivity();
            assertEquals(Settings.SCREENS[i].getName(), started.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Settings.SCREENS[i], started).setup().get();
            ShadowLooper.idleMainLooper();
            assertTrue(!screen.isFinishing());
        }
    }

    @Test
    public void setupWizardPagesThroughToItsLastPageAndCloses() {
        SetupWizard wizard = Robolectric.buildActivity(SetupWizard.class).setup().get();
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.vpPager);
        wizard.findViewById(R.id.s1btn).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Pages 2 to 4 are selected directly without animation, and the looper is idled after each
        // so the page's views exist before the last page's button is looked up.
        for (int page = 2; page < 5; page++) {
            pager.setCurrentItem(page, false);
            ShadowLooper.idleMainLooper();
        }
        wizard.findViewById(R.id.s5btn).performClick();
        assertTrue(wizard.isFinishing());
    }
}
