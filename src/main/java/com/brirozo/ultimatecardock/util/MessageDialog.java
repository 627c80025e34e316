/*
 * Shows a one-button message dialog whose title and text come from its arguments, in the shared
 * text typeface. newInstance packs the title, message and intro flag into the arguments bundle,
 * and onCreateDialog reads them back. The fragment must therefore be created through newInstance
 * so that getArguments is not null. In intro mode the text passes through Functions.formatText and
 * is centered both ways; otherwise it is shown as given. The OK button dismisses the dialog.
 */
package com.brirozo.ultimatecardock.util;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;

public class MessageDialog extends DialogFragment {


    /**
     * The intro flag is stored under the key "intro", which onCreateDialog reads.
     */
    public static MessageDialog newInstance(String title, String msg, boolean intro) {

        MessageDialog fragment = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", msg);
        args.putBoolean("intro", intro);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String msg = getArguments().getString("msg");
        final boolean intro = getArguments().getBoolean("intro");
        // The dialog is built directly with the MyDialog style and the dialog layout, not through
        // a builder.
        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
        View rootView = View.inflate(getActivity(), R.layout.dialog, null);
        dialog.setContentView(rootView);
        TextView mTitle = (TextView) rootView.findViewById(R.id.d_header);
        TextView mMessage = (TextView) rootView.findViewById(R.id.d_message);
        mTitle.setTypeface(Functions.textTypeface);
        mMessage.setTypeface(Functions.textTypeface);
        mTitle.setText(title);
        if (intro) {
            // Only intro text goes through Functions.formatText; plain messages are set unchanged
            // and keep the layout's gravity.
            mMessage.setText(Functions.formatText(msg));
            mMessage.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        } else {
            mMessage.setText(msg);
        }


        Button dialogButton = (Button) rootView.findViewById(R.id.btnOK);
        dialogButton.setTypeface(Functions.textTypeface);
        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The dialog is shown here as well as returned. Any exception from showing it is
        // swallowed, and the dialog is returned anyway.
        try {
            dialog.show();
        } catch (Exception e) {
        }
        return dialog;
    }

}
