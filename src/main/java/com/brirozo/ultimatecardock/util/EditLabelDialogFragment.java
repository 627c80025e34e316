/*
 * Lets the user rename one saved dock entry. It reads the entry's current label from the apps
 * provider using the id argument and prefills an edit box. OK writes the new text back to that row
 * and restarts the dock; Cancel just closes the dialog.
 */
package com.brirozo.ultimatecardock.util;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.UltimateCarDock;
import com.brirozo.ultimatecardock.data.CarProvider;

public class EditLabelDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The id argument is required; with no arguments getArguments() returns null and this line
        // throws.
        final String id = getArguments().getString("id");

        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);

        View v = View.inflate(getActivity(), R.layout.edit_label, null);
        dialog.setContentView(v);

        String[] projection = {"applabel"};
        // Fetches only the applabel column of the row whose _id matches.
        Cursor cursor = getActivity().getContentResolver().query(CarProvider.appsUri, projection, "_id = '" + id + "'", null, null);
        // If no row matches, the edit box starts empty.
        String label = "";
        if (cursor != null && cursor.moveToFirst()) {
            label = cursor.getString(0);
        }
        if (cursor != null) cursor.close();

        TextView d_header = (TextView) v.findViewById(R.id.d_header);
        TextView d_message = (TextView) v.findViewById(R.id.d_message);

        final EditText labelEditText = (EditText) v.findViewById(R.id.label);
        labelEditText.setText(label);
        Button btnOK = (Button) v.findViewById(R.id.btnOK);
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);

        btnOK.setTypeface(Functions.regularTypeface);
        btnCancel.setTypeface(Functions.regularTypeface);
        d_header.setTypeface(Functions.regularTypeface);
        d_message.setTypeface(Functions.regularTypeface);

        btnOK.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the update, but the fragment's activity is still used
                // afterwards for the provider write and the restart.
                dialog.dismiss();

                String labelText = labelEditText.getText().toString();

                // save
                ContentValues values = new ContentValues();
                // The text is saved exactly as typed, with no trimming; an empty box stores an
                // empty label.
                values.put("applabel", labelText);
                getActivity().getContentResolver().update(CarProvider.appsUri, values, "_id = " + id, null);
                // The dock is finished and relaunched with CLEAR_TOP instead of being refreshed in
                // place.
                getActivity().finish();

                Intent intent = new Intent(getActivity(), UltimateCarDock.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        btnCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

}
