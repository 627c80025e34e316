/*
 * Shows a three-item menu for one dock entry. The first item stores the entry's page and slot in
 * Functions, where a later save such as AppItemHolder's reads them back, and opens
 * LauncherPickerDialog. The second deletes the row with this id from the apps provider and
 * restarts the dock. The third opens EditLabelDialogFragment for the same id. Each item closes
 * this menu after acting.
 */
package com.brirozo.ultimatecardock.util;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.UltimateCarDock;
import com.brirozo.ultimatecardock.data.CarProvider;

public class ItemMenuDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // id names the provider row; page and item give the position written to the page and pos
        // columns when a replacement is saved.
        final String id = getArguments().getString("id");
        final int page = getArguments().getInt("page");
        final int item = getArguments().getInt("item");

        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
        View v = View.inflate(getActivity(), R.layout.menu_dialog, null);
        dialog.setContentView(v);

        TextView menu_item1 = (TextView) v.findViewById(R.id.menu_item1);
        TextView menu_item2 = (TextView) v.findViewById(R.id.menu_item2);
        TextView menu_item3 = (TextView) v.findViewById(R.id.menu_item3);

        menu_item1.setTypeface(Functions.regularTypeface);
        menu_item2.setTypeface(Functions.regularTypeface);
        menu_item3.setTypeface(Functions.regularTypeface);

        menu_item1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These go into shared Functions state because the picker is given only a type
                // argument.
                Functions.setPickerPage(page);
                Functions.setPickerSlot(item);

                DialogFragment newFragment = new LauncherPickerDialog();

                Bundle args = new Bundle();
                args.putString("type", "picker");
                newFragment.setArguments(args);
                newFragment.show(getFragmentManager(), "picker");
                dialog.dismiss();

            }
        });

        menu_item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //delete
                getActivity().getContentResolver().delete(CarProvider.appsUri, "_id='" + id + "'", null);

                // Like a rename, a deletion restarts the dock with CLEAR_TOP instead of removing
                // the entry from the current screen.
                getActivity().finish();

                Intent intent = new Intent(getActivity(), UltimateCarDock.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        menu_item3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the id is passed on; EditLabelDialogFragment looks up the current label
                // itself.
                DialogFragment newFragment = new EditLabelDialogFragment();
                Bundle args = new Bundle();
                args.putString("id", id);
                newFragment.setArguments(args);
                newFragment.show(getFragmentManager(), "edit");
                dialog.dismiss();
            }
        });


        dialog.show();

        return dialog;

    }

}
