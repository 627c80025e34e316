/*
 * Builds the setup page for background mode. It styles four texts and loads the set_backgroundmode
 * flag from the default shared preferences into a checkbox. On each tap it stores the new value
 * and then sends StartupService an intent carrying a restart action.
 */
package com.brirozo.ultimatecardock.setup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.services.StartupService;
import com.brirozo.ultimatecardock.util.Functions;

public class SetupPage3Fragment extends Fragment {


    public static SetupPage3Fragment newInstance() {
        return new SetupPage3Fragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.setup_f3, container, false);

        TextView t1 = (TextView) rootView.findViewById(R.id.s3t1);
        TextView t2 = (TextView) rootView.findViewById(R.id.s3t2);
        TextView t3 = (TextView) rootView.findViewById(R.id.s3t3);
        TextView t4 = (TextView) rootView.findViewById(R.id.s3t4);

        t1.setTypeface(Functions.lightTypeface);
        t2.setTypeface(Functions.lightTypeface);
        t3.setTypeface(Functions.lightTypeface);
        t4.setTypeface(Functions.lightTypeface);

        // t1 and t4 keep their layout text; only t2 and t3 are replaced with HTML-formatted
        // strings.
        t2.setText(Functions.fromHtml(getString(R.string.s3t2)));
        t3.setText(Functions.fromHtml(getString(R.string.s3t3)));

        final Context context = getContext();
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPref.edit();

        // Background mode
        final CheckBox backmode = (CheckBox) rootView.findViewById(R.id.backmode);
        // A missing key reads as false, so the box is checked only when background mode was saved
        // as on; setChecked here fires no click listener.
        boolean backgroundperm = sharedPref.getBoolean("set_backgroundmode", false);
        if (backgroundperm) {
            backmode.setChecked(true);
        }
        backmode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Example: tapping an unchecked box has already toggled it when onClick runs, so
                // isChecked is true and true is stored.
                if (backmode.isChecked()) {
                    editor.putBoolean("set_backgroundmode", true);
                } else {
                    editor.putBoolean("set_backgroundmode", false);
                }
                // apply updates the in-memory preferences at once, so a reader of the same default
                // preferences in this process sees the new value even before the disk write
                // finishes; this is why the write comes before the service start.
                editor.apply();


                // Restart Foreground Service
                Context context = getContext();
                Intent startIntent = new Intent(context, StartupService.class);
                startIntent.setAction("com.brirozo.restartforegroundservice");
                context.startService(startIntent);

            }
        });

        return rootView;

    }
}
