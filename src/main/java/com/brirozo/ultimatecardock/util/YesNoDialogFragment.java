/*
 * Shows a confirm/cancel dialog with a title and message from the caller. On confirm it performs
 * one of three actions, picked by an integer code passed through newInstance and the fragment
 * arguments. Code 1 opens the location source settings, code 2 opens the app's store page, and
 * code 3 wipes the default shared preferences and closes the hosting Settings activity. With any
 * other code, OK behaves like Cancel and only dismisses the dialog.
 */
package com.brirozo.ultimatecardock.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.Settings;

public class YesNoDialogFragment extends DialogFragment {

    /**
     * The title and msg are shown exactly as given, while action selects what OK does once
     * onCreateDialog reads the arguments back.
     */
    public static YesNoDialogFragment newInstance(String title, String msg, int action) {
        YesNoDialogFragment frag = new YesNoDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", msg);
        args.putInt("action", action);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String msg = getArguments().getString("msg");
        final int action = getArguments().getInt("action");

        // The MyDialog style and the dialogyn layout give a custom two-button dialog, and its
        // views are looked up by id after setContentView.
        final Dialog dlg = new Dialog(getActivity(), R.style.MyDialog);
		View view = View.inflate(getActivity(), R.layout.dialogyn, null);

        dlg.setContentView(view);

        TextView header = (TextView)view.findViewById(R.id.d_header);
        TextView message = (TextView)view.findViewById(R.id.d_message);
        header.setTypeface(Functions.regularTypeface);
        message.setTypeface(Functions.regularTypeface);

        header.setText(title);
        message.setText(msg);

        Button btnOK = (Button)view.findViewById(R.id.btnOK);
        Button btnCancel = (Button)view.findViewById(R.id.btnCancel);

        btnOK.setTypeface(Functions.regularTypeface);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (action) {
                    case 1:
                        Intent settingsIntent;
                        settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                        try {
                            startActivity(settingsIntent);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(view.getContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 2:
                        // The market: URI needs an installed store app to resolve; without one the
                        // launch fails and a toast reports the error.
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("market://details?id=com.brirozo.ultimatecardock"));
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(view.getContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 3:
                        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                        // Calling clear and then apply removes every stored default preference,
                        // and the write happens asynchronously.
                        e.clear();
                        e.apply();
                        // Sets the shared Functions.pagesChanged flag, then ends the hosting
                        // activity, which must be a Settings instance for the cast to succeed.
                        Functions.pagesChanged = true;
                        ((Settings) getActivity()).finish();
                        break;
                }
                dlg.dismiss();
            }
        });

        btnCancel.setTypeface(Functions.regularTypeface);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });

		// A failure to show the dialog is swallowed, and the dialog is still returned to the
		// fragment framework.
		try {
			dlg.show();
		} catch (Exception ignore) { }

        return dlg;
    }
}
