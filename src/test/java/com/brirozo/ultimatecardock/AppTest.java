/*
 * Resets the app's static state before every Robolectric test, so no test sees flags, lists,
 * adapters or purchases left behind by an earlier one.
 */
package com.brirozo.ultimatecardock;

import com.brirozo.ultimatecardock.billing.BillingHelper;
import com.brirozo.ultimatecardock.util.Functions;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every test starts from the state a freshly started app has. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshAppState() {
        // The dock is marked undocked by calling markUndocked rather than by setting a field.
        Functions.markUndocked();
        Functions.screenBusy = false;
        Functions.callInProgress = false;
        Functions.callScreenShowing = false;
        Functions.musicWasActive = false;
        // Auto-play starts on and the hotword state starts as "off"; every other boolean flag
        // reset here starts false.
        Functions.autoPlayEnabled = true;
        Functions.pagesChanged = false;
        Functions.dimmingOn = false;
        Functions.hotwordState = "off";
        Functions.callState = "";
        Functions.remoteStarted = false;
        Functions.remoteActive = false;
        Functions.appList.clear();
        Functions.appListAdapter = null;
        Functions.replyActions.clear();
        Functions.conversations.clear();
        BillingHelper.owned.clear();
    }
}
