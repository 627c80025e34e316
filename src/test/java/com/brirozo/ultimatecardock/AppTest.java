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
        Functions.markUndocked();
        Functions.screenOn = false;
        Functions.bluetoothWasOn = false;
        Functions.notificationsEnabled = false;
        Functions.musicWasActive = false;
        Functions.autoPlayEnabled = true;
        Functions.voiceEnabled = false;
        Functions.wakeLockHeld = false;
        Functions.hotwordState = "off";
        Functions.pendingCommand = "";
        Functions.remoteStarted = false;
        Functions.remoteActive = false;
        Functions.appList.clear();
        Functions.appListAdapter = null;
        Functions.iconCache.clear();
        Functions.itemCache.clear();
        BillingHelper.owned.clear();
    }
}
