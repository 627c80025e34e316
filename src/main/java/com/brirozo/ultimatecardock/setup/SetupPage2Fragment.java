/*
 * Builds the setup page that sends the user to grant notification access and lets them pick which
 * mail and chat apps are filtered. onCreateView inflates the layout, picks wording by API level,
 * wires a button that opens the system notification listener settings, and then hands the view to
 * setupNotificationFilters. That method reads one boolean per app from the default shared
 * preferences and checks the matching boxes. It also gives each box a click listener that writes
 * the box's new state straight back under the same key, so each tap is saved at once.
 */
package com.brirozo.ultimatecardock.setup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.util.Functions;

public class SetupPage2Fragment extends Fragment {

    /**
     * Factory that takes no arguments, so no argument bundle is set on the fragment.
     */
    public static SetupPage2Fragment newInstance() {
        return new SetupPage2Fragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.setup_f2, container, false);

        TextView t1 = (TextView) rootView.findViewById(R.id.s2t1);
        TextView t2 = (TextView) rootView.findViewById(R.id.s2t2);
        // The light typeface is applied before any text is set; t1 gets it even on older versions
        // where its text is left unchanged.
        t1.setTypeface(Functions.lightTypeface);
        t2.setTypeface(Functions.lightTypeface);
        // SDK_INT above 22 means API 23 or later; there both texts get alternate strings, while on
        // older versions t1 keeps the text the layout gives it and only t2 is replaced.
        if (Build.VERSION.SDK_INT > 22){
            t1.setText(getString(R.string.s2t1_n));
            t2.setText(Functions.fromHtml(getString(R.string.s2t2_n)));
        } else {
            t2.setText(Functions.fromHtml(getString(R.string.s2t2)));
        }

        // t4 only gets the light typeface; its text comes from the layout.
        TextView t4 = (TextView) rootView.findViewById(R.id.s2t4);
        t4.setTypeface(Functions.lightTypeface);

        // Open the notification access settings
        Button btn = (Button) rootView.findViewById(R.id.s2btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent;

                // The intent is built on each click, and on either side of this version check it
                // targets the notification listener settings action, the screen where the user
                // grants notification access.
                if (Build.VERSION.SDK_INT > 21) {
                    intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                } else {
                    intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                }

                // startActivity throws when no activity can handle the intent, for example on a
                // device without that settings screen; the catch shows an error dialog instead of
                // letting the exception escape the click handler.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Functions.showDialog(getResources().getString(R.string.error), "Unable to reach setting", getContext());
                }

            }
        });

        // Set notification filters
        setupNotificationFilters(rootView);

        return rootView;

    }


    /**
     * Set notification filters
     * @param v the inflated setup page
     */
    private void setupNotificationFilters(View v){
        // One editor is created here and captured by all eighteen listeners; because each listener
        // puts a single key and calls apply straight after, no edit is left pending for another
        // box to flush.
        Context context = getContext();
        // These are the app's default shared preferences, the same store the background-mode and
        // voice-prompt setup pages read and write.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();

        // E-mail
        final CheckBox chkGmail = (CheckBox) v.findViewById(R.id.gmail);
        final CheckBox chkYahoo = (CheckBox) v.findViewById(R.id.yahoo);
        final CheckBox chkMyMail = (CheckBox) v.findViewById(R.id.mymail);
        final CheckBox chkk9 = (CheckBox) v.findViewById(R.id.k9);
        final CheckBox chkyandex = (CheckBox) v.findViewById(R.id.yandex);
        final CheckBox chkmailru = (CheckBox) v.findViewById(R.id.mailru);
        final CheckBox chkstockemail = (CheckBox) v.findViewById(R.id.stockemail);
        final CheckBox chkbluemail = (CheckBox) v.findViewById(R.id.bluemail);

        // Other apps
        final CheckBox chktypeapp = (CheckBox) v.findViewById(R.id.typeapp);

        // Chat
        final CheckBox chkwhatsapp = (CheckBox) v.findViewById(R.id.whatsapp);
        final CheckBox chkline = (CheckBox) v.findViewById(R.id.line);
        final CheckBox chkkakao = (CheckBox) v.findViewById(R.id.kakao);
        final CheckBox chkfacebook = (CheckBox) v.findViewById(R.id.facebook);
        final CheckBox chktelegram = (CheckBox) v.findViewById(R.id.telegram);
        final CheckBox chkthreema = (CheckBox) v.findViewById(R.id.threema);
        final CheckBox chkwechat = (CheckBox) v.findViewById(R.id.wechat);
        final CheckBox chkbbm = (CheckBox) v.findViewById(R.id.bbm);
        final CheckBox chkskype = (CheckBox) v.findViewById(R.id.skype);


        // Each key reads as false when absent, so on a fresh install this code checks no box and
        // every box keeps the state its layout gives it.
        boolean gmail_filter = sharedPref.getBoolean("set_notifservice_gmail", false);
        boolean yahoo_filter = sharedPref.getBoolean("set_notifservice_yahoo", false);
        boolean mymail_filter = sharedPref.getBoolean("set_notifservice_mymail", false);
        boolean k9_filter = sharedPref.getBoolean("set_notifservice_k9", false);
        boolean yandex_filter = sharedPref.getBoolean("set_notifservice_yandex", false);
        boolean mailru_filter = sharedPref.getBoolean("set_notifservice_mailru", false);
        boolean stockemail_filter = sharedPref.getBoolean("set_notifservice_stockemail", false);
        boolean bluemail_filter = sharedPref.getBoolean("set_notifservice_bluemail", false);
        boolean typeapp_filter = sharedPref.getBoolean("set_notifservice_typeapp", false);
        boolean whatsapp_filter = sharedPref.getBoolean("set_notifservice_whatsapp", false);
        boolean line_filter = sharedPref.getBoolean("set_notifservice_line", false);
        boolean kakao_filter = sharedPref.getBoolean("set_notifservice_kakao", false);
        // The Facebook key uses the short name fb rather than the view id facebook, so anything
        // that reads this filter must use set_notifservice_fb.
        boolean fb_filter = sharedPref.getBoolean("set_notifservice_fb", false);
        boolean telegram_filter = sharedPref.getBoolean("set_notifservice_telegram", false);
        boolean threema_filter = sharedPref.getBoolean("set_notifservice_threema", false);
        boolean wechat_filter = sharedPref.getBoolean("set_notifservice_wechat", false);
        boolean bbm_filter = sharedPref.getBoolean("set_notifservice_bbm", false);
        boolean skype_filter = sharedPref.getBoolean("set_notifservice_skype", false);


        // Boxes are only ever checked here, never unchecked, and this runs before any listener is
        // attached; setChecked does not fire an OnClickListener anyway, so loading the saved state
        // writes nothing back.
        if (gmail_filter) { chkGmail.setChecked(true); }
        if (yahoo_filter) { chkYahoo.setChecked(true); }
        if (mymail_filter) { chkMyMail.setChecked(true); }
        if (k9_filter) { chkk9.setChecked(true); }
        if (yandex_filter) { chkyandex.setChecked(true); }
        if (mailru_filter) { chkmailru.setChecked(true); }
        if (stockemail_filter) { chkstockemail.setChecked(true); }
        if (bluemail_filter) { chkbluemail.setChecked(true); }
        if (typeapp_filter) { chktypeapp.setChecked(true); }
        if (whatsapp_filter) { chkwhatsapp.setChecked(true); }
        if (line_filter) { chkline.setChecked(true); }
        if (kakao_filter) { chkkakao.setChecked(true); }
        if (fb_filter) { chkfacebook.setChecked(true); }
        if (telegram_filter) { chktelegram.setChecked(true); }
        if (threema_filter) { chkthreema.setChecked(true); }
        if (wechat_filter) { chkwechat.setChecked(true); }
        if (bbm_filter) { chkbbm.setChecked(true); }
        if (skype_filter) { chkskype.setChecked(true); }

        // E-Mail
        chkGmail.setOnClickListener(new View.OnClickListener() {
            // Listeners react to clicks rather than to checked-state changes, so only user taps
            // reach the preferences. Example: tapping an unchecked Gmail box has already toggled
            // it when onClick runs, so isChecked is true and set_notifservice_gmail becomes true;
            // a second tap stores false.
            public void onClick(View v) {
                if (chkGmail.isChecked()){ editor.putBoolean("set_notifservice_gmail", true); } else { editor.putBoolean("set_notifservice_gmail", false); }
                editor.apply();
            }
        });

        // Same pattern as Gmail: store this box's state under its own key and apply at once.
        chkYahoo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkYahoo.isChecked()) { editor.putBoolean("set_notifservice_yahoo", true); } else { editor.putBoolean("set_notifservice_yahoo", false); }
                editor.apply();
            }
        });

        chkMyMail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkMyMail.isChecked()) { editor.putBoolean("set_notifservice_mymail", true); } else { editor.putBoolean("set_notifservice_mymail", false); }
                editor.apply();
            }
        });

        chkk9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkk9.isChecked()) { editor.putBoolean("set_notifservice_k9", true); } else { editor.putBoolean("set_notifservice_k9", false); }
                editor.apply();
            }
        });

        chkyandex.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkyandex.isChecked()) { editor.putBoolean("set_notifservice_yandex", true); } else { editor.putBoolean("set_notifservice_yandex", false); }
                editor.apply();
            }
        });

        chkmailru.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkmailru.isChecked()) { editor.putBoolean("set_notifservice_mailru", true); } else { editor.putBoolean("set_notifservice_mailru", false); }
                editor.apply();
            }
        });

        chkstockemail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkstockemail.isChecked()) { editor.putBoolean("set_notifservice_stockemail", true); } else { editor.putBoolean("set_notifservice_stockemail", false); }
                editor.apply();
            }
        });

        chkbluemail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkbluemail.isChecked()) { editor.putBoolean("set_notifservice_bluemail", true); } else { editor.putBoolean("set_notifservice_bluemail", false); }
                editor.apply();
            }
        });


        // Other App
        chktypeapp.setOnClickListener(new View.OnClickListener() {
            // TypeApp sits in its own group on the page but follows the same write-on-click
            // pattern.
            public void onClick(View v) {
                if (chktypeapp.isChecked()) { editor.putBoolean("set_notifservice_typeapp", true); } else { editor.putBoolean("set_notifservice_typeapp", false); }
                editor.apply();
            }
        });


        // Chat
        chkwhatsapp.setOnClickListener(new View.OnClickListener() {
            // Each chat box follows the Gmail pattern. Adding an app means a new box lookup, a new
            // key read, a setChecked line and a matching listener, all using the same key string.
            public void onClick(View v) {
                if (chkwhatsapp.isChecked()) { editor.putBoolean("set_notifservice_whatsapp", true); } else { editor.putBoolean("set_notifservice_whatsapp", false); }
                editor.apply();
            }
        });

        chkline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkline.isChecked()) { editor.putBoolean("set_notifservice_line", true); } else { editor.putBoolean("set_notifservice_line", false); }
                editor.apply();
            }
        });

        chkkakao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkkakao.isChecked()) { editor.putBoolean("set_notifservice_kakao", true); } else { editor.putBoolean("set_notifservice_kakao", false); }
                editor.apply();
            }
        });

        chkfacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Writes set_notifservice_fb, the same key read above for the facebook box.
                if (chkfacebook.isChecked()) { editor.putBoolean("set_notifservice_fb", true); } else { editor.putBoolean("set_notifservice_fb", false); }
                editor.apply();
            }
        });

        chktelegram.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chktelegram.isChecked()) { editor.putBoolean("set_notifservice_telegram", true); } else { editor.putBoolean("set_notifservice_telegram", false); }
                editor.apply();
            }
        });

        chkthreema.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkthreema.isChecked()) { editor.putBoolean("set_notifservice_threema", true); } else { editor.putBoolean("set_notifservice_threema", false); }
                editor.apply();
            }
        });

        chkwechat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkwechat.isChecked()) { editor.putBoolean("set_notifservice_wechat", true); } else { editor.putBoolean("set_notifservice_wechat", false); }
                editor.apply();
            }
        });

        chkbbm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkbbm.isChecked()) { editor.putBoolean("set_notifservice_bbm", true); } else { editor.putBoolean("set_notifservice_bbm", false); }
                editor.apply();
            }
        });

        chkskype.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (chkskype.isChecked()) { editor.putBoolean("set_notifservice_skype", true); } else { editor.putBoolean("set_notifservice_skype", false); }
                editor.apply();
            }
        });


    }
}
