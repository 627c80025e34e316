/*
 * Starts the dock activity with default state and checks that its pager holds five pages and that
 * page zero shows the voice command tile, with its empty slot offering to add an item.
 */
package com.brirozo.ultimatecardock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class DockStartTest extends AppTest {

    @Test
    public void dockStartsWithTheVoiceTileOnPageZero() {
        UltimateCarDock dock = Robolectric.buildActivity(UltimateCarDock.class).setup().get();
        // Runs posted main-thread work so the pager's pages exist before they are read.
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) dock.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        View page0 = pager.getChildAt(0);
        assertEquals("Voice Command", ((TextView) page0.findViewById(R.id.text2)).getText().toString());
        assertEquals(dock.getString(R.string.click2add), ((TextView) page0.findViewById(R.id.text1)).getText().toString());
    }
}
