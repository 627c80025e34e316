/*
 * Shows a settings screen where the user picks which notification sources the app reacts to, with
 * each choice saved as a boolean in the default shared preferences. onCreate builds everything in
 * one pass. It wires the close icon, a button that opens the system notification-access settings,
 * and the help and label texts. It then reads every stored flag, ticks the matching checkbox, and
 * attaches a listener to each box that writes its new state back under the same key through one
 * shared editor. The keys read and written here mirror the checkbox resource ids, so other code
 * reading these flags must use the same strings.
 */
package com.brirozo.ultimatecardock.settingsmenu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.util.Functions;

/**
 * Holds no fields; all state lives in the views and in local finals captured by the anonymous
 * listeners created in onCreate.
 */
public class SettingsNotifService extends FragmentActivity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);  // Always call the superclass

		// The layout must be set before any findViewById call below; otherwise each lookup returns
		// null and the casts and setter calls fail.
		setContentView(R.layout.settings_notifservice);
		// The close icon just finishes the activity. No explicit save is needed because every
		// checkbox writes its value the moment it is clicked.
		ImageView actionClose = (ImageView) findViewById(R.id.action_icon);
		actionClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// This button sends the user to the system screen where notification access is granted to
		// apps; without that grant a notification listener receives nothing.
		final Button googleDeny = (Button) findViewById(R.id.nBtn);
		googleDeny.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent panel;
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
					panel = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
				} else {
					panel = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
				}
				// startActivity throws, for example an ActivityNotFoundException, when no activity
				// on the device handles the action. The catch turns any such exception into an
				// error dialog instead of a crash.
				try {
					startActivity(panel);
				} catch(Exception e) {
					// The dialog title comes from a string resource, while the message is a fixed
					// literal.
					Functions.showDialog(getResources().getString(R.string.error),
							"Unable to reach setting", getApplicationContext()
					);
				}
			}
		});

		// One editor is created here and captured by every listener below, so all toggles go
		// through the same object. Each listener calls apply right after its put, so a change
		// never waits for another click.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor;
		editor = prefs.edit();
		// Format string with a placeholder that each row fills with an app label, so one
		// translated sentence serves all the rows below.
		String textStockEmail = getString(R.string.set_notifservice_email_text);
		TextView howToText = (TextView) findViewById(R.id.set_notifservice_howto);
		// API level 23 and above gets the s2t2_n help text, and 22 and below gets s2t2; a device
		// at level 22 fails the > 22 test and shows s2t2. Both strings go through the shared HTML
		// helper so markup in them renders as styled text.
		if(Build.VERSION.SDK_INT > 22) {
			howToText.setText(Functions.fromHtml(getString(R.string.s2t2_n)));
		} else {
			howToText.setText(Functions.fromHtml(getString(R.string.s2t2)));
		}
		// The same TextView variable is reused for each row; only the label passed into the shared
		// format string changes. Adding a row means one lookup and one format call here, plus a
		// checkbox and listener below.
		TextView appText = (TextView) findViewById(R.id.set_notifservice_yahoo_text);
		appText.setText(String.format(textStockEmail,"Yahoo email"));
		appText = (TextView) findViewById(R.id.set_notifservice_mymail_text);
		appText.setText(String.format(textStockEmail, "MyMail email"));
		appText = (TextView) findViewById(R.id.set_notifservice_k9_text);
		appText.setText(String.format(textStockEmail, "K9 email"));
		appText = (TextView) findViewById(R.id.set_notifservice_yandex_text);
		appText.setText(String.format(textStockEmail, "Yandex Mail"));
		appText = (TextView) findViewById(R.id.set_notifservice_mailru_text);
		appText.setText(String.format(textStockEmail, "Mail.ru"));
		appText = (TextView) findViewById(R.id.set_notifservice_stockemail_text);
		appText.setText(String.format(textStockEmail, "Email"));
		appText = (TextView) findViewById(R.id.set_notifservice_bluemail_text);
		appText.setText(String.format(textStockEmail, "Blue Mail"));
		appText = (TextView) findViewById(R.id.set_notifservice_typeapp_text);
		appText.setText(String.format(textStockEmail, "Type App"));
		appText = (TextView) findViewById(R.id.set_notifservice_line_text);
		appText.setText(String.format(textStockEmail, "Line"));
		appText = (TextView) findViewById(R.id.set_notifservice_kakao_text);
		appText.setText(String.format(textStockEmail, "Kakao Talk"));
		appText = (TextView) findViewById(R.id.set_notifservice_fb_text);
		appText.setText(String.format(textStockEmail, "Facebook Messenger"));
		appText = (TextView) findViewById(R.id.set_notifservice_telegram_text);
		appText.setText(String.format(textStockEmail, "Telegram"));
		appText = (TextView) findViewById(R.id.set_notifservice_wechat_text);
		appText.setText(String.format(textStockEmail, "WeChat"));
		appText = (TextView) findViewById(R.id.set_notifservice_threema_text);
		appText.setText(String.format(textStockEmail, "Threema"));
		appText = (TextView) findViewById(R.id.set_notifservice_bbm_text);
		appText.setText(String.format(textStockEmail, "BBM"));
		appText = (TextView) findViewById(R.id.set_notifservice_skype_text);
		appText.setText(String.format(textStockEmail, "Skype"));
		// Each lookup is kept final so the anonymous listeners below can capture it and read its
		// checked state when clicked.
		final CheckBox callBox = (CheckBox) findViewById(R.id.set_notifservice_call);
		final CheckBox whatsappBox = (CheckBox) findViewById(R.id.set_notifservice_whatsapp);
		final CheckBox carmodeWhatsappBox = (CheckBox) findViewById(R.id.set_carmodewhatsapp);
		final CheckBox gmailBox = (CheckBox) findViewById(R.id.set_notifservice_gmail);
		final CheckBox yahooBox = (CheckBox) findViewById(R.id.set_notifservice_yahoo);
		final CheckBox mymailBox = (CheckBox) findViewById(R.id.set_notifservice_mymail);
		final CheckBox k9Box = (CheckBox) findViewById(R.id.set_notifservice_k9);
		final CheckBox yandexBox = (CheckBox) findViewById(R.id.set_notifservice_yandex);
		final CheckBox mailruBox = (CheckBox) findViewById(R.id.set_notifservice_mailru);
		final CheckBox stockemailBox = (CheckBox) findViewById(R.id.set_notifservice_stockemail);
		final CheckBox lineBox = (CheckBox) findViewById(R.id.set_notifservice_line);
		final CheckBox kakaoBox = (CheckBox) findViewById(R.id.set_notifservice_kakao);
		final CheckBox fbBox = (CheckBox) findViewById(R.id.set_notifservice_fb);
		final CheckBox telegramBox = (CheckBox) findViewById(R.id.set_notifservice_telegram);
		final CheckBox wechatBox = (CheckBox) findViewById(R.id.set_notifservice_wechat);
		final CheckBox threemaBox = (CheckBox) findViewById(R.id.set_notifservice_threema);
		final CheckBox bbmBox = (CheckBox) findViewById(R.id.set_notifservice_bbm);
		final CheckBox bluemailBox = (CheckBox) findViewById(R.id.set_notifservice_bluemail);
		final CheckBox typeappBox = (CheckBox) findViewById(R.id.set_notifservice_typeapp);
		final CheckBox skypeBox = (CheckBox) findViewById(R.id.set_notifservice_skype);
		final CheckBox carmode_gmailBox = (CheckBox) findViewById(R.id.set_carmodegmail);
		// Every flag defaults to false, so on a fresh install, where no key has been written yet,
		// each box is read as off.
		boolean call_sp = prefs.getBoolean("set_notifservice_call", false);
		boolean whatsapp_sp = prefs.getBoolean("set_notifservice_whatsapp", false);
		boolean carmode_whatsapp_sp = prefs.getBoolean("set_carmodewhatsapp", false);
		boolean gmail_sp = prefs.getBoolean("set_notifservice_gmail", false);
		boolean yahoo_sp = prefs.getBoolean("set_notifservice_yahoo", false);
		boolean mymail_sp = prefs.getBoolean("set_notifservice_mymail", false);
		boolean k9_sp = prefs.getBoolean("set_notifservice_k9", false);
		boolean yandex_sp = prefs.getBoolean("set_notifservice_yandex", false);
		boolean mailru_sp = prefs.getBoolean("set_notifservice_mailru", false);
		boolean stockemail_sp = prefs.getBoolean("set_notifservice_stockemail", false);
		boolean line_sp = prefs.getBoolean("set_notifservice_line", false);
		boolean kakao_sp = prefs.getBoolean("set_notifservice_kakao", false);
		boolean fb_sp = prefs.getBoolean("set_notifservice_fb", false);
		boolean telegram_sp = prefs.getBoolean("set_notifservice_telegram", false);
		boolean wechat_sp = prefs.getBoolean("set_notifservice_wechat", false);
		boolean threema_sp = prefs.getBoolean("set_notifservice_threema", false);
		boolean bbm_sp = prefs.getBoolean("set_notifservice_bbm", false);
		boolean bluemail_sp = prefs.getBoolean("set_notifservice_bluemail", false);
		boolean typeapp_sp = prefs.getBoolean("set_notifservice_typeapp", false);
		boolean skype_sp = prefs.getBoolean("set_notifservice_skype", false);
		boolean carmode_gmail_sp = prefs.getBoolean("set_carmodegmail", false);
		// Boxes are only ever set to checked here. A false flag leaves the box in whatever state
		// the layout gives it, so the layout default must be unchecked for the screen to match the
		// stored value.
		if(call_sp) {callBox.setChecked(true);}
		if(whatsapp_sp) {whatsappBox.setChecked(true);}
		if(carmode_whatsapp_sp) {carmodeWhatsappBox.setChecked(true);}
		if(gmail_sp) {gmailBox.setChecked(true);}
		if(yahoo_sp) {yahooBox.setChecked(true);}
		if(mymail_sp) {mymailBox.setChecked(true);}
		if(k9_sp) {k9Box.setChecked(true);}
		if(yandex_sp) {yandexBox.setChecked(true);}
		if(mailru_sp) {mailruBox.setChecked(true);}
		if(stockemail_sp) {stockemailBox.setChecked(true);}
		if(line_sp) {lineBox.setChecked(true);}
		if(kakao_sp) {kakaoBox.setChecked(true);}
		if(fb_sp) {fbBox.setChecked(true);}
		if(telegram_sp) {telegramBox.setChecked(true);}
		if(wechat_sp) {wechatBox.setChecked(true);}
		if(threema_sp) {threemaBox.setChecked(true);}
		if(bbm_sp) {bbmBox.setChecked(true);}
		if(bluemail_sp) {bluemailBox.setChecked(true);}
		if(typeapp_sp) {typeappBox.setChecked(true);}
		if(skype_sp) {skypeBox.setChecked(true);}
		if(carmode_gmail_sp) {carmode_gmailBox.setChecked(true);}
		// By the time a CheckBox's click listener runs, the click has already toggled it, so
		// isChecked reports the new state and the listener stores exactly that value. Ticking an
		// unticked box stores true, and tapping it again stores false.
		callBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(callBox.isChecked()) {
					editor.putBoolean("set_notifservice_call", true);
				} else {
					editor.putBoolean("set_notifservice_call", false);
				}
				// apply updates the in-memory preferences at once and writes to disk in the
				// background, so the click handler does not block the UI thread.
				editor.apply();
			}
		});
		// The remaining listeners repeat the same pattern, each bound to its own box and key. A
		// key spelled differently here than in the read above would make the box lose its state on
		// the next visit.
		whatsappBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(whatsappBox.isChecked()) {
					editor.putBoolean("set_notifservice_whatsapp", true);
				} else {
					editor.putBoolean("set_notifservice_whatsapp", false);
				}
				editor.apply();
			}
		});
		// The car-mode keys drop the set_notifservice_ prefix used by the other sources, so
		// readers of these flags must use set_carmodewhatsapp and set_carmodegmail exactly.
		carmodeWhatsappBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(carmodeWhatsappBox.isChecked()) {
					editor.putBoolean("set_carmodewhatsapp", true);
				} else {
					editor.putBoolean("set_carmodewhatsapp", false);
				}
				editor.apply();
			}
		});
		gmailBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(gmailBox.isChecked()) {
					editor.putBoolean("set_notifservice_gmail", true);
				} else {
					editor.putBoolean("set_notifservice_gmail", false);
				}
				editor.apply();
			}
		});
		yahooBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(yahooBox.isChecked()) {
					editor.putBoolean("set_notifservice_yahoo", true);
				} else {
					editor.putBoolean("set_notifservice_yahoo", false);
				}
				editor.apply();
			}
		});
		mymailBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mymailBox.isChecked()) {
					editor.putBoolean("set_notifservice_mymail", true);
				} else {
					editor.putBoolean("set_notifservice_mymail", false);
				}
				editor.apply();
			}
		});
		k9Box.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(k9Box.isChecked()) {
					editor.putBoolean("set_notifservice_k9", true);
				} else {
					editor.putBoolean("set_notifservice_k9", false);
				}
				editor.apply();
			}
		});
		yandexBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(yandexBox.isChecked()) {
					editor.putBoolean("set_notifservice_yandex", true);
				} else {
					editor.putBoolean("set_notifservice_yandex", false);
				}
				editor.apply();
			}
		});
		mailruBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mailruBox.isChecked()) {
					editor.putBoolean("set_notifservice_mailru", true);
				} else {
					editor.putBoolean("set_notifservice_mailru", false);
				}
				editor.apply();
			}
		});
		stockemailBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(stockemailBox.isChecked()) {
					editor.putBoolean("set_notifservice_stockemail", true);
				} else {
					editor.putBoolean("set_notifservice_stockemail", false);
				}
				editor.apply();
			}
		});
		lineBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(lineBox.isChecked()) {
					editor.putBoolean("set_notifservice_line", true);
				} else {
					editor.putBoolean("set_notifservice_line", false);
				}
				editor.apply();
			}
		});
		kakaoBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(kakaoBox.isChecked()) {
					editor.putBoolean("set_notifservice_kakao", true);
				} else {
					editor.putBoolean("set_notifservice_kakao", false);
				}
				editor.apply();
			}
		});
		fbBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fbBox.isChecked()) {
					editor.putBoolean("set_notifservice_fb", true);
				} else {
					editor.putBoolean("set_notifservice_fb", false);
				}
				editor.apply();
			}
		});
		telegramBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(telegramBox.isChecked()) {
					editor.putBoolean("set_notifservice_telegram", true);
				} else {
					editor.putBoolean("set_notifservice_telegram", false);
				}
				editor.apply();
			}
		});
		wechatBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(wechatBox.isChecked()) {
					editor.putBoolean("set_notifservice_wechat", true);
				} else {
					editor.putBoolean("set_notifservice_wechat", false);
				}
				editor.apply();
			}
		});
		threemaBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(threemaBox.isChecked()) {
					editor.putBoolean("set_notifservice_threema", true);
				} else {
					editor.putBoolean("set_notifservice_threema", false);
				}
				editor.apply();
			}
		});
		bbmBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(bbmBox.isChecked()) {
					editor.putBoolean("set_notifservice_bbm", true);
				} else {
					editor.putBoolean("set_notifservice_bbm", false);
				}
				editor.apply();
			}
		});
		bluemailBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(bluemailBox.isChecked()) {
					editor.putBoolean("set_notifservice_bluemail", true);
				} else {
					editor.putBoolean("set_notifservice_bluemail", false);
				}
				editor.apply();
			}
		});
		typeappBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(typeappBox.isChecked()) {
					editor.putBoolean("set_notifservice_typeapp", true);
				} else {
					editor.putBoolean("set_notifservice_typeapp", false);
				}
				editor.apply();
			}
		});
		skypeBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(skypeBox.isChecked()) {
					editor.putBoolean("set_notifservice_skype", true);
				} else {
					editor.putBoolean("set_notifservice_skype", false);
				}
				editor.apply();
			}
		});
		// Last listener; like the others it captures the final box and the shared editor, so no
		// field of the activity is touched.
		carmode_gmailBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(carmode_gmailBox.isChecked()) {
					editor.putBoolean("set_carmodegmail", true);
				} else {
					editor.putBoolean("set_carmodegmail", false);
				}
				editor.apply();
			}
		});
	}
}
