/*
 * Binds one launch entry to a list row and decides what a tap on it does. bindItem shows the label
 * and picks an icon, taken from app drawables for built-in actions or from PackageManager for
 * installed apps. onClick branches on settingsMode and mode. In settings it saves the chosen entry
 * to default preferences and asks the host activity to refresh. Otherwise it either hands a media
 * player to the dock, or stores the entry in the apps provider at the page and slot recorded
 * earlier through Functions and restarts the dock. A tap does nothing until bindItem has run.
 */
package com.brirozo.ultimatecardock.util;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.UltimateCarDock;
import com.brirozo.ultimatecardock.data.CarProvider;
import com.brirozo.ultimatecardock.settingsmenu.SettingsCompatability;
import com.brirozo.ultimatecardock.settingsmenu.SettingsPlayer;

public class AppItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView labelView;
    private final ImageView iconView;

    private PackageManager packageManager;
    private Context context;
    /**
     * True when the holder serves a settings screen; a tap then stores preferences instead of
     * changing the dock.
     */
    private boolean settingsMode;
    /**
     * Value 11 means a media player is being chosen; in settings, any value above 0 is also
     * appended to the saved preference keys.
     */
    private int mode;
    /**
     * onClick casts this to SettingsPlayer, SettingsCompatability or UltimateCarDock depending on
     * the branch, so a host of another type throws ClassCastException there.
     */
    private android.support.v4.app.FragmentActivity host;
    /**
     * Entry from the last bindItem call; it is null until the first bind, and onClick ignores taps
     * while it is null.
     */
    private LaunchItem item;

    public AppItemHolder(Context context, View itemView, boolean settingsMode, int mode, android.support.v4.app.FragmentActivity host) {
        super(itemView);

        this.context = context;
        labelView = (TextView) itemView.findViewById(R.id.label);
        iconView = (ImageView) itemView.findViewById(R.id.icon);
        labelView.setTypeface(Functions.regularTypeface);
        packageManager = this.context.getPackageManager();
        this.settingsMode = settingsMode;
        this.mode = mode;
        this.host = host;

        // The holder itself handles taps anywhere on the row.
        itemView.setOnClickListener(this);
    }

    /**
     * A recycled holder receives its new entry here, replacing the one onClick acts on.
     */
    public void bindItem(LaunchItem item) {
        this.item = item;

        //set icon and label
        labelView.setText(item.label.trim());
        // The "brirozo" package marks built-in dock actions; their icons come from app
        // resources, keyed by the activity string, not from PackageManager.
        if (item.packageName.equals("brirozo")) {
            // The activity names checked below all differ, so at most one matches; an unknown name
            // leaves icon null.
            Drawable icon = null;
            if (item.activity.equals("Play")) {
                icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.playpause, null);
            }
            if (item.activity.equals("Next")) {
                icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.next, null);
            }
            if (item.activity.equals("Prev")) {
                icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.prev, null);
            }
            if (item.activity.equals("Voice")) {
                icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.micblue, null);
            }
            if (item.activity.equals("DC")) {
                icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.call, null);
            }
            if (item.activity.equals("DM")) {
                icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.message, null);
            }
            if (item.activity.equals("SpeedoView")) {
                icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.speedo, null);
            }
            if (item.activity.equals("Shortcuts")) {
                icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.shortcut, null);
            }
            if (item.activity.equals("Exit")) {
                icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.exit, null);
            }
            if (item.activity.equals("Volume")) {
                icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.volume, null);
            }
            if (item.activity.equals("Weather")) {
                icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.weather, null);
            }
            // With no match the view is not updated, so a recycled row keeps the icon it showed
            // before.
            if (icon != null) {
                try {
                    iconView.setImageDrawable(icon);
                } catch (Exception e) {
                    //ignore
                }
            }
        } else {
            // For a package that is not installed, getApplicationInfo throws
            // NameNotFoundException; it is swallowed, and the old icon again stays in place.
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(item.packageName, 0);
                Drawable icon = packageManager.getApplicationIcon(info);
                iconView.setImageDrawable(icon);
            } catch (Exception e) {
                //ignore
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (item != null) {
            // Media player chosen from settings: label, activity and package go under the music
            // keys, the picker dialog is closed, and the SettingsPlayer host shows the new
            // player's icon.
            if (mode == 11 && settingsMode) {
                //choose media player
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                edit.putString("musicLabel", item.label);
                edit.putString("musicActivity", item.activity);
                edit.putString("musicPackage", item.packageName);
                edit.apply();
                try {
                    // The dialog is a static field on MediaReceiverDialog; the catch covers a
                    // dialog that is already closed or was never set.
                    MediaReceiverDialog.dialog.dismiss();
                } catch (Exception e) {
                    //already dismissed
                }

                ((SettingsPlayer) host).showPlayerIcon(item.packageName);

            } else if (settingsMode) {
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                String modeSuffix = "";
                // Mode 0 or below uses the plain keys, while mode 2, for example, writes
                // set_compatable2 and set_comp_act2, so each mode keeps its own choice.
                if (mode > 0) {
                    modeSuffix = "" + mode;
                }

                edit.putString("set_compatable" + modeSuffix, item.label);
                edit.putString("set_comp_act" + modeSuffix, item.activity);
                edit.apply();

                ((SettingsCompatability) host).showCompatApps();

            } else {
                // Outside settings the host must be the dock activity.
                UltimateCarDock dock = (UltimateCarDock) host;
                if (mode == 11) {
                    //set media player as app and return to main
                    dock.setMusicInfo(item.label, item.activity, item.packageName);
                    try {
                        MediaReceiverDialog.dialog.dismiss();
                    } catch (Exception e) {
                        //already dismissed
                    }
                } else {
                    //save and return to main
                    if (item.packageName.equals("brirozo")) {
                        String actName = item.activity;
                        // DC and DM both open the phone-number picker. The request code, 0 for DC
                        // or 1 for DM, is the only thing that marks which one started it.
                        boolean call = actName.equals("DC");
                        boolean sms = actName.equals("DM");
                        if (call || sms) {
                            int requestCode = 0;
                            if (sms) {
                                requestCode = 1;
                            }
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            // This MIME type lists phone-number rows from the contacts provider,
                            // so the pick returns one number entry.
                            intent.setType("vnd.android.cursor.dir/phone_v2");
                            try {
                                host.startActivityForResult(intent, requestCode);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(context, "No activity found to find contacts", Toast.LENGTH_LONG).show();
                            }
                            // Returning here means this tap writes nothing to the provider.
                            return;
                        } else if (actName.equals("Shortcuts")) {
                            // ACTION_CREATE_SHORTCUT is wrapped in a chooser so the user picks
                            // which app creates the shortcut; the result comes back under request
                            // code 2.
                            Intent intent = new Intent(Intent.ACTION_CHOOSER);
                            Intent target = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                            intent.putExtra(Intent.EXTRA_INTENT, target);
                            intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.select_shortcut));
                            try {
                                host.startActivityForResult(intent, 2);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(context, "No activity found to find shortcuts", Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                    }

                    // Page and slot were stored in Functions before the picker opened, for example
                    // by ItemMenuDialogFragment for the entry that was tapped.
                    String slot = String.valueOf(Functions.getPickerSlot());
                    String pagenum = String.valueOf(Functions.getPickerPage());

                    //delete previous entry in same position if exists
                    context.getContentResolver().delete(CarProvider.appsUri, "page='" + pagenum + "' AND pos='" + slot + "'", null);

                    //save app
                    ContentValues values = new ContentValues();
                    values.put("applabel", item.label);
                    values.put("actname", item.activity);
                    values.put("packagename", item.packageName);
                    values.put("pos", slot);
                    values.put("page", pagenum);
                    // Because the matching page and pos row is deleted first, a replacement does
                    // not leave two entries in the same place.
                    context.getContentResolver().insert(CarProvider.appsUri, values);

                    // The dock is finished and started again with CLEAR_TOP instead of being
                    // updated in place.
                    dock.finish();

                    Intent intent = new Intent(context, UltimateCarDock.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Placing the Play action while no player is saved (musicPackage empty or
                    // absent) adds the musicPicker flag to the restart intent.
                    if (item.packageName.equals("brirozo") && item.activity.equals("Play") && PreferenceManager.getDefaultSharedPreferences(context).getString("musicPackage", "").equals("")) {
                        intent.putExtra("musicPicker", true);
                    }
                    context.startActivity(intent);
                }

            }
        }

    }

}
