/*
 * Runs when the hotword is detected. It wakes the screen over the lock screen and shows a short
 * message. It then starts SleepMode with two boolean extras and closes itself at once.
 */
package com.brirozo.ultimatecardock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

public class HotwordDetected extends FragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Dismiss the keyguard
        Window w = getWindow();
        w.addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Show the activity even if device is locked
        w.addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Turn on the screen
        w.addFlags(LayoutParams.FLAG_TURN_SCREEN_ON);

        // The content is set after the window flags, so the first frame already shows over the
        // keyguard.
        setContentView(R.layout.toast_dialog);
        
        TextView message = (TextView) findViewById(R.id.d_message);
        message.setText(getString(R.string.d_hotword_detected));
        
        // Both extras are set to true under these exact keys, and the receiving activity must read
        // the same strings.
        Intent i = new Intent(this, SleepMode.class);
        i.putExtra("autostart", true);
        i.putExtra("hotword_detected", true);
        startActivity(i);
        // Finishing right after the start keeps this screen out of the back stack.
        finish();
	}
	

}
