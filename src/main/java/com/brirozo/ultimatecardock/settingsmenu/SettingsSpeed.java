/*
 * Edits three speed alerts. Each has an on/off flag ("speedalert1" to "speedalert3") and a
 * threshold ("speed1" to "speed3", defaults 20, 40 and 60). onCreate loads these into the
 * checkboxes and the speedValues cache. It wires each checkbox to write its flag and each speed
 * label to open showSpeedDialog with its alert number. The dialog clamps the typed value, stores
 * it, and updates the cache so a reopened dialog shows the new value.
 */
package com.brirozo.ultimatecardock.settingsmenu;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.util.Functions;

public class SettingsSpeed extends FragmentActivity {
	
	/**
	 * Created once in onCreate and reused by every checkbox listener and by the dialog's OK
	 * button.
	 */
	private SharedPreferences.Editor editor;
	private CheckBox alert1Box;
	private CheckBox alert2Box;
	private CheckBox alert3Box;
	/**
	 * Indexed by alert number 1 to 3 so that the index matches the preference key suffix. Slot 0
	 * is set to 0 and is not read by the three labels' dialogs.
	 */
	private int[] speedValues = new int[4];

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_speed);
        
        ImageView back = (ImageView) findViewById(R.id.action_icon);
        back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {SettingsSpeed.this.finish();}
		});
        
        alert1Box = (CheckBox) findViewById(R.id.alert1);
        alert2Box = (CheckBox) findViewById(R.id.alert2);
        alert3Box = (CheckBox) findViewById(R.id.alert3);
        final TextView setSpeed1 = (TextView) findViewById(R.id.set_alert1_s);
        final TextView setSpeed2 = (TextView) findViewById(R.id.set_alert2_s);
        final TextView setSpeed3 = (TextView) findViewById(R.id.set_alert3_s);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		editor = prefs.edit();
		//load settings
		boolean alertc1 = prefs.getBoolean("speedalert1", false);
		boolean alertc2 = prefs.getBoolean("speedalert2", false);
		boolean alertc3 = prefs.getBoolean("speedalert3", false);
		int speed1 = prefs.getInt("speed1", 20);
		int speed2 = prefs.getInt("speed2", 40);
		int speed3 = prefs.getInt("speed3", 60);
		//save restrictions
		speedValues[0] = 0;
		speedValues[1] = speed1;
		speedValues[2] = speed2;
		speedValues[3] = speed3;
		//update GUI
		if(alertc1) {alert1Box.setChecked(true);}
		if(alertc2) {alert2Box.setChecked(true);}
		if(alertc3) {alert3Box.setChecked(true);}

		// The click listener runs after the box toggles, so isChecked() already reflects the
		// user's tap and is stored as the new flag.
		alert1Box.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alert1Box.isChecked()) {
                    editor.putBoolean("speedalert1", true);
                } else {
                    editor.putBoolean("speedalert1", false);
                }
                editor.apply();
            }
        });

        alert2Box.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alert2Box.isChecked()) {
                    editor.putBoolean("speedalert2", true);
                } else {
                    editor.putBoolean("speedalert2", false);
                }
                editor.apply();
            }
        });

        alert3Box.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alert3Box.isChecked()) {
                    editor.putBoolean("speedalert3", true);
                } else {
                    editor.putBoolean("speedalert3", false);
                }
                editor.apply();
            }
        });

		setSpeed1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSpeedDialog(1);
			}});
		setSpeed2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSpeedDialog(2);
			}});
		setSpeed3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSpeedDialog(3);
			}});

    }
	
	/**
	 * Shows a number-entry dialog prefilled with the cached value for alert index 1 to 3. OK
	 * saves; Cancel or dismissing leaves both preference and cache unchanged.
	 */
	private void showSpeedDialog(final int index){
		final Dialog dialog = new Dialog(this, R.style.MyDialog);

		final View view = View.inflate(this, R.layout.edit_label, null);
		dialog.setContentView(view);

		TextView header = (TextView) view.findViewById(R.id.d_header);
		TextView message = (TextView) view.findViewById(R.id.d_message);
		final EditText input = (EditText) view.findViewById(R.id.label);
        // At most four characters on a numeric keyboard, so the parse below normally sees digits
        // only, though an empty field is still possible.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setText(String.valueOf(speedValues[index]));
		header.setText(getResources().getString(R.string.pop_speed_t));
		message.setText(getResources().getString(R.string.pop_speed_m));

		Button okay = (Button) view.findViewById(R.id.btnOK);
		Button cancel = (Button) view.findViewById(R.id.btnCancel);
        okay.setTypeface(Functions.regularTypeface);
        cancel.setTypeface(Functions.regularTypeface);
        header.setTypeface(Functions.regularTypeface);
        message.setTypeface(Functions.regularTypeface);

		okay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Stays 0 when the text cannot be parsed, for example an empty field; the clamp
                // below then raises it to 10.
                int speed = 0;
                try {
                    speed = Integer.parseInt(input.getText().toString());
                }catch (NumberFormatException e){}

                //validation
                if(speed<10)speed=10;
                if(speed>200)speed=200;

                // After the clamp to 10 to 200, "5" has become 10, "250" or "9999" have become
                // 200, and "75" stays 75. Cache and preference get the same value.
                speedValues[index]=speed;
				// For index 2 this writes the key "speed2", which onCreate reads back on the next
				// visit.
				editor.putInt("speed"+index, speed);
				// commit() writes synchronously, unlike the apply() calls for the checkboxes, so
				// the value is on disk before the dialog closes.
				editor.commit();				//commit here
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();	
			}
		});
		
		dialog.show();
	}
	
	@Override
    public void onBackPressed() {
	    this.finish();
	    overridePendingTransition(R.anim.act_leave, R.anim.act_enter);
	}

}
