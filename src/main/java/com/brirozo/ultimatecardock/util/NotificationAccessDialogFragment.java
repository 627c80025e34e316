/*
 * Shows a two-button dialog that sends the user to a system settings screen chosen by an integer
 * action code, which newInstance stores in the fragment arguments. Code 1 targets do-not-disturb
 * (notification policy) access and code 2 targets notification listener access. The same code
 * picks both the message text and the OK button's intent. OK tries to launch that screen, reports
 * a failure to start it, then dismisses the dialog, while Cancel only dismisses.
 */
package com.brirozo.ultimatecardock.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brirozo.ultimatecardock.R;

public class NotificationAccessDialogFragment extends DialogFragment {

    /**
     * Keeping the code in the arguments bundle lets it survive fragment re-creation, because
     * onCreateDialog reads it back from there.
     */
    public static NotificationAccessDialogFragment newInstance(int action) {
        NotificationAccessDialogFragment frag = new NotificationAccessDialogFragment();
        Bundle args = new Bundle();
        args.putInt("action", action);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int action = getArguments().getInt("action");

        // The dialog is built by hand from a custom style and layout rather than an AlertDialog,
        // so its texts, typefaces and buttons are all wired up here.
        final Dialog dlg = new Dialog(getActivity(), R.style.MyDialog);
        View view = View.inflate(getActivity(), R.layout.dialog_clear_white, null);

        dlg.setContentView(view);

        TextView message = (TextView)view.findViewById(R.id.d_message);
        message.setTypeface(Functions.regularTypeface);
        // Code 1 shows the do-not-disturb text, code 2 the notification access text; any other
        // code leaves the layout's default message.
        switch (action) {
            case 1:
                message.setText(Functions.fromHtml(getString(R.string.perm_donotdisturb)));
                break;
            case 2:
                message.setText(Functions.fromHtml(getString(R.string.notaccess_reminder)));
                break;
        }

        Button btnOK = (Button)view.findViewById(R.id.btnOK);
        Button btnCancel = (Button)view.findViewById(R.id.btnCancel);

        btnOK.setTypeface(Functions.regularTypeface);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (action) {
                    case 1:
                        Intent settingsIntent = null;
                        // The notification policy access settings action exists only from API
                        // level 23, so the intent is created only on those versions.
                        if (Build.VERSION.SDK_INT >= 23) {
                            settingsIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        }

                        try {
                            startActivity(settingsIntent);
                        } catch (ActivityNotFoundException ex) {
                            // A toast reports the failure without blocking the dismissal that
                            // follows.
                            Toast.makeText(view.getContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 2:
                        Intent intent;
                        if (Build.VERSION.SDK_INT > 21) {
                            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        } else {
                            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        }

                        // Any exception from launching is caught here and reported in a separate
                        // dialog rather than a toast.
                        try {
                            startActivity(intent);
                        } catch (Exception ignore) {
                            Functions.showDialog(getString(R.string.error), "Unable to reach setting", getContext());
                        }
                        break;
                }
                // The dialog closes whether or not the launch succeeded, and also for codes other
                // than 1 and 2.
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

        dlg.show();

        return dlg;
    }
}
