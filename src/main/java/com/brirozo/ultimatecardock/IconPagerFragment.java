/*
 * Builds one page of a car dock pager, showing either a music-player page or a grid of six
 * configurable slots filled from the app's content provider. onCreate reads the page index from
 * the arguments, and onCreateView compares it with the "set_player" preference to pick a layout.
 * It then passes the inflated view to a small AsyncTask whose onPostExecute fills it on the main
 * thread. populateIcons queries the rows for the page, turns each slot into an icon, a live tile
 * or an "add" placeholder, and wires its click and long-click actions. Each touch restores normal
 * brightness and restarts a shared Handler timer that dims again later, and direct calls may first
 * wait on a runtime permission request that keeps the number in pendingNumber.
 */
package com.brirozo.ultimatecardock;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brirozo.ultimatecardock.data.CarProvider;
import com.brirozo.ultimatecardock.util.Functions;
import com.brirozo.ultimatecardock.util.ItemMenuDialogFragment;
import com.brirozo.ultimatecardock.util.LauncherPickerDialog;
import com.brirozo.ultimatecardock.util.MediaReceiverDialog;

import java.net.URISyntaxException;
import java.util.HashMap;

public class IconPagerFragment extends Fragment {
	/**
	 * Zero-based page index taken from the "pageid" argument; it selects the provider rows and is
	 * compared with the one-based "set_player" preference.
	 */
	private int pageId;
    private SharedPreferences prefs;
	/**
	 * Index 0 is a filler so that slot numbers 1 to 6 index these arrays directly and match the
	 * "1".."6" values of the provider's item column.
	 */
	private int[] iconIds = {0, R.id.icon1, R.id.icon2,  R.id.icon3, 
            R.id.icon4, R.id.icon5, R.id.icon6 };
	private int[] textIds = {0, R.id.text1, R.id.text2,  R.id.text3, 
            R.id.text4, R.id.text5, R.id.text6 };
    private int[] wrapperIds = {0, R.id.icon1wrapper, R.id.icon2wrapper, R.id.icon3wrapper,
            R.id.icon4wrapper, R.id.icon5wrapper, R.id.icon6wrapper};

    /**
     * Only assigned in the icon branch of onCreateView; the touch listeners and brightnessRestore
     * change screenBrightness on this same object and reapply it to the window.
     */
    private WindowManager.LayoutParams windowParams;
    /**
     * From "set_highres"; picks lookupContactPhotoUri over resolveContactPhotoUri when loading
     * contact photos.
     */
    private boolean highRes = false;
    /**
     * Only assigned in the icon branch; used by the Volume tile and by speakerEnable.
     */
    private AudioManager audioManager;
    /**
     * A single shared Handler, so removeCallbacks on it can cancel the brightnessRestore that is
     * already pending before a new one is posted.
     */
    private Handler handler = new Handler();
    /**
     * Holds the Direct Call number while permission request 202 is open, because
     * onRequestPermissionsResult gets no other way to reach it.
     */
    private String pendingNumber;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The creator must supply arguments; getInt gives 0 when "pageid" is missing, which makes
		// this the first page.
		pageId = getArguments().getInt("pageid"); // read the Page ID from the arguments

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // 0 means no player page; otherwise the value is a one-based page number, so set_player =
        // 2 turns pageId 1 into the player page.
        int player = prefs.getInt("set_player",0);
        // The index is written into the layout's pid TextView so the inflated view carries its own
        // page number.
        String p = ""+pageId;
        if (player>0 && pageId+1==player) {
            View layout = inflater.inflate(R.layout.musicplayer, container, false);
            TextView pageid = (TextView) layout.findViewById(R.id.pid);
            pageid.setText(p);
            // When the fragment is not attached, the bare layout is returned and no task is
            // started.
            if (!isAdded()) {
                return layout;
            }
            // The task does nothing in the background; it only defers setupPlayerControls until
            // onPostExecute, which runs on the main thread.
            new PlayerLoadTask().execute(layout,pageId); // Start the Asynk Task to populate the Layout with Player Controls

            return layout;
        } else {
            // We have a standard Icon Screen
            View layout = inflater.inflate(R.layout.icon_pager, container, false);
            // The window attributes are captured once here and then mutated and reapplied by every
            // brightness change on this page.
            windowParams = getActivity().getWindow().getAttributes();
            highRes = prefs.getBoolean("set_highres",false);
            audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

            TextView pid=(TextView) layout.findViewById(R.id.pid);
            pid.setText(p);
            if (!isAdded()) {
                return layout;
            }
            new IconLoadTask().execute(layout,pageId);// Start the Asynk Task to populate the Layout with Icons
            return layout;
        }
	}

    // Asynk Tasks to populate the Layout with the configurable Views

    private class IconLoadTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set on the worker thread in doInBackground and read later in onPostExecute; AsyncTask
         * makes those writes visible to the main thread.
         */
        private View pageView;
        private Integer pageNumber;
        @Override
        protected Object doInBackground(Object... params) {
            pageView = (View) params[0];
            pageNumber = (Integer) params[1];
            return pageNumber;
        }
        @Override
        protected void onPostExecute(Object result) {
            // populateIcons starts with its own isAdded check, which covers a task that finishes
            // after detachment.
            populateIcons(pageView,pageNumber.intValue());
        }
    }

    /**
     * Same pattern as IconLoadTask, but it ends in setupPlayerControls for the player layout.
     */
    private class PlayerLoadTask extends AsyncTask<Object, Object, Object> {
        private View pageView;
        private Integer pageNumber;
        @Override
        protected Object doInBackground(Object... params) {
            pageView = (View) params[0];
            pageNumber = (Integer) params[1];
            return pageNumber;
        }
        @Override
        protected void onPostExecute(Object result) {
            setupPlayerControls(pageView,pageNumber.intValue());
        }
    }

    /**
     * Wires the voice button and the player picker on the player layout, then hands the remaining
     * controls for this page to the host activity.
     */
    public void setupPlayerControls(View view, int pageNumber) {
        // No View given, we cannot setup listeners and buttons
        if (view==null) return;

        final Context context = view.getContext();

        // Voice button
        ImageView mpVoice = (ImageView) view.findViewById(R.id.mpvoice);
        mpVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // autostart=true asks SleepMode to begin right away rather than wait for a further
                // tap.
                Intent intent = new Intent(context, SleepMode.class);
                intent.putExtra("autostart",true);
                startActivity(intent);
            }
        });

        // Player picker
        ImageView currentPlayer = (ImageView) view.findViewById(R.id.currentplayer);
        currentPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment frag = new MediaReceiverDialog();
                Bundle args = new Bundle();
                args.putString("type", "playscreen");
                // The dialog gets type "playscreen" and num 11 as its only inputs.
                args.putInt("num", 11);
                frag.setArguments(args);
                try {
                    // show throws IllegalStateException once the activity has saved its state; the
                    // exception is caught and logged so the tap does not crash.
                    frag.show(getFragmentManager(), "mpicker");
                } catch (IllegalStateException e) {
                    Log.e("UCD", "Error opening app picker: " + e);
                }
            }
        });

        // The cast assumes the host is UltimateCarDock; null means the fragment is detached, so
        // the listeners stay set but the music controls are not updated.
        UltimateCarDock activity = (UltimateCarDock) getActivity();
        if (activity==null) return;

        activity.updateMusicControls(pageNumber,view);
    }

    /**
     * Fills the six slots of an icon page: it first reads every row for the page into maps keyed
     * by slot, then walks slots 1 to 6 and builds each one from its row or as an empty
     * placeholder.
     */
    public void populateIcons(View view, int pageNumber) {

        // Async Task threads might outlive the Fragment instance so if we get caught doing it and the
        // fragment is no longer added to an Activity, just return the View with nothing altered.
        if (!isAdded()) return;

        final Context context=view.getContext();

        // Lookup the icons we need from the ContentProvider
        String[] projection = new String[] {"*"};
        HashMap<String, HashMap<String,String>> icons=new HashMap<String, HashMap<String, String>>();
        HashMap<String, byte[]> shortcutIcons=new HashMap<String,byte[]>();

        // Rows come back ordered by pos and are read by column index: 0 id, 1 label, 2 activity
        // name, 3 package, 5 slot item, 6 extra, 7 icon blob; column 4 is not read.
        Cursor rCursor = context.getContentResolver().query(CarProvider.appsUri, projection, "page = '"+String.valueOf(pageNumber)+"'", null, "pos");
        if (rCursor!=null) {
            boolean rCursorGood = rCursor.moveToFirst();
            // Rows are keyed by their item value, so when two rows share a slot the later one in
            // pos order replaces the earlier in both maps.
            while(rCursorGood) {
                String dbId = rCursor.getString(0);
                String label = "";
                // Null labels and activity names become empty strings, and the rest are trimmed;
                // the package name and extra are kept as stored and may be null.
                if (rCursor.getString(1)!=null) label = rCursor.getString(1).trim();
                String actName = "";
                if (rCursor.getString(2)!=null) actName = rCursor.getString(2).trim();
                String packageName = rCursor.getString(3);
                String item = rCursor.getString(5);
                String extra = rCursor.getString(6);
                // The blob is stored even when null; a null entry later makes a Shortcut fall back
                // to its target activity's icon.
                shortcutIcons.put(item,rCursor.getBlob(7));

                HashMap<String , String > iconitem = new HashMap<String, String>();
                iconitem.put("label",label);
                iconitem.put("actName",actName);
                iconitem.put("packageName",packageName);
                iconitem.put("extra",extra);
                iconitem.put("id",dbId);
                icons.put(item,iconitem);
                rCursorGood=rCursor.moveToNext();
            }
            rCursor.close();
        }

        // The PackageManager is fetched once for the loop and serves both the app icon lookups and
        // the shortcut activity icons.
        PackageManager pm = context.getPackageManager();

        // Always exactly six slots; any slot without a row becomes an "add" placeholder.
        for (int i = 1; i <= 6; i++) {
            // find each icon text object so that we can set the icon label
            TextView text = (TextView) view.findViewById(textIds[i]);
            // Every label uses the shared light typeface, including those later hidden by tiles.
            text.setTypeface(Functions.lightTypeface);

            ImageView icon = (ImageView) view.findViewById(iconIds[i]);
            LinearLayout wrapper = (LinearLayout) view.findViewById(wrapperIds[i]);

            // Lookup uses String.valueOf(i), so rows whose item is anything other than "1".."6"
            // are never shown.
            if (icons.containsKey(String.valueOf(i))) {
                HashMap<String, String> item = icons.get(String.valueOf(i));
                text.setText(item.get("label"));

                String packageName = item.get("packageName");
                String actName = item.get("actName");
                String label = item.get("label");
                String extra = item.get("extra");
                String dbId = item.get("id");

                Drawable myicon = null;
                boolean isPhoto = false;
                Uri photoUri = null;

                // The "brirozo" package marks built-in commands and tiles; actName then
                // chooses which one. Any other package is treated as an installed app.
                if (packageName.equals("brirozo")) {
                    // Our internal command aliases and activities use the brirozo packagename

                    // Speedo Tile is a special case - view rather than icon
                    if (actName.equals("SpeedoView")) {
                        // The Speedo tile swaps the ImageView for an inflated view inside the
                        // wrapper and hides the label; myicon stays null for this case.
                        text.setVisibility(View.GONE);
                        wrapper.removeView(icon);
                        RelativeLayout spv = (RelativeLayout) View.inflate(context,R.layout.speedotile,null);
                        TextView srv = (TextView) spv.findViewById(R.id.speedotile);
                        srv.setText(context.getResources().getString(R.string.sp_waiting));
                        srv.setTypeface(Functions.lightTypeface);
                        // The slot number is put on the TextView as its tag, which marks it as the
                        // Speedo tile for that slot.
                        srv.setTag("" + i); // set the Icon TAG to identify it as a Speedo Tile
                        // The default is "mph"; only the exact value "kph" switches the unit
                        // drawable.
                        String speedMode = prefs.getString("speedMode","mph");
                        int speedImage=R.drawable.mph;
                        if (speedMode.equals("kph")) {
                            speedImage=R.drawable.kph;
                        }
                        srv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, context.getResources().getDrawable(speedImage));
                        wrapper.addView(spv);
                    }

                    // Weather Tile is a special case - view rather than icon
                    if (actName.equals("Weather")) {
                        // Like the Speedo tile, but here the slot tag goes on the wrapper, not on
                        // an inner view.
                        text.setVisibility(View.GONE);
                        wrapper.removeView(icon);
                        RelativeLayout wtv = (RelativeLayout) View.inflate(context,R.layout.weather_tile,null);
                        wrapper.addView(wtv);
                        wrapper.setTag("" + i); // set the Icon TAG to identify it as a Weather Tile
                    }

                    // Command Aliases

                    if(actName.equals("Play")) {
                        // The command aliases only choose a drawable here; what they do is decided
                        // in the click listener below.
                        myicon = context.getResources().getDrawable(R.drawable.playpause);
                    }
                    if(actName.equals("Next")) {
                        myicon = context.getResources().getDrawable(R.drawable.next);
                    }
                    if(actName.equals("Prev")) {
                        myicon = context.getResources().getDrawable(R.drawable.prev);
                    }
                    if(actName.equals("Voice")) {
                        myicon = context.getResources().getDrawable(R.drawable.micblue);
                    }
                    if(actName.equals("Exit")) {
                        myicon = context.getResources().getDrawable(R.drawable.exit);
                    }

                    // For Direct Call the extra is used as the phone number; a photo URI picks the
                    // call_photo drawable, which is drawn over the photo that Glide later sets as
                    // the background.
                    if(actName.equals("Direct Call")) {
                        // Look up and load the contact photo for the icon;
                        if (highRes) {
                            photoUri = Functions.lookupContactPhotoUri(extra,context);
                        } else {
                            photoUri = Functions.resolveContactPhotoUri(extra,context);
                        }

                        if (photoUri!=null) {
                            myicon = context.getResources().getDrawable(R.drawable.call_photo);
                            isPhoto = true;
                        } else {
                            myicon = context.getResources().getDrawable(R.drawable.call);
                            isPhoto = false;
                        }

                    }

                    // Same as Direct Call with the test reversed: no photo gives the plain message
                    // drawable, and a photo gives text_photo with isPhoto set.
                    if(actName.equals("Direct Message")) {
                        // Look up and load the contact photo for the icon;
                        if (highRes) {
                            photoUri = Functions.lookupContactPhotoUri(extra,context);
                        } else {
                            photoUri = Functions.resolveContactPhotoUri(extra,context);
                        }

                        if (photoUri==null) {
                            myicon = context.getResources().getDrawable(R.drawable.message);
                            isPhoto = false;
                        } else {
                            myicon = context.getResources().getDrawable(R.drawable.text_photo);
                            isPhoto = true;

                        }
                    }

                    // For Shortcut the extra is an intent URI string; a stored blob is decoded as
                    // the icon, and without one the icon of the activity the parsed intent
                    // resolves to is used.
                    if(actName.equals("Shortcut")) {
                        // Set an icon for a Shortcut if it has one
                        if (shortcutIcons.get(String.valueOf(i))==null) {
                            // No Icon, try the activity icon of the shortcut intent
                            Intent intent=null;
                            try {
                                // A URISyntaxException is ignored, so intent stays null and is
                                // still passed to getActivityIcon.
                                intent = Intent.parseUri(extra, 0);
                            }catch(URISyntaxException e) {
                            }
                            try {
                                // NameNotFoundException leaves myicon null, so the slot shows no
                                // image but stays clickable.
                                myicon = pm.getActivityIcon(intent);
                            }catch(PackageManager.NameNotFoundException e) {

                            }
                        } else {
                            try {
                                // The whole blob is decoded; any exception from decoding or
                                // wrapping is logged and leaves myicon null.
                                Bitmap b= BitmapFactory.decodeByteArray(shortcutIcons.get(String.valueOf(i)), 0, shortcutIcons.get(String.valueOf(i)).length);
                                myicon = new BitmapDrawable(getResources(), b);
                            } catch (Exception e) {
                                Log.e("UCD", "Error:" + e);
                            }
                        }

                    }
                    // The Volume alias only picks an icon here; its click shows the volume panel.
                    if(actName.equals("Volume")) {
                        myicon = context.getResources().getDrawable(R.drawable.volume);
                    }
                } else {
                    // Launchable Activity
                    try {
                        // Any other package shows its application icon; a missing package is
                        // logged and leaves the icon null while the slot stays clickable.
                        myicon =pm.getApplicationIcon(pm.getApplicationInfo(packageName, 0));
                    } catch(Exception e) {
                        Log.e("setupFragment","NameNotFoundException: "+e);
                        myicon=null;
                    }
                }
                // The padding is cleared so the photo background fills the ImageView, and the
                // overlay drawable set below sits on top of it.
                if (isPhoto) {
                    // Load the contact picture as the icon background
                    icon.setPadding(0, 0, 0, 0);

                    // Glide is bound to this fragment's lifecycle and delivers the bitmap later on
                    // the main thread, where it becomes the icon's background.
                    Glide.with(IconPagerFragment.this)
                            .asBitmap()
                            .load(photoUri)
                            .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                    BitmapDrawable bd = new BitmapDrawable(context.getResources(),resource);
                                    icon.setBackground(bd);
                                }
                            });
                }

                try {
                    // myicon may be null here, which clears the image; any exception is logged so
                    // one slot cannot stop the rest of the loop.
                    icon.setImageDrawable(myicon);
                } catch (Exception e) {
                    Log.e("UCD", "Error:" + e);
                }

                // The listener captures packageName, actName, extra and label as they were when
                // the slot was populated, so changes to the provider only appear after the page is
                // populated again.
                wrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Extend the dim time on each touch
                        if (Functions.dimmingOn) {
                            // A touch sets the window to normalBrightness and restarts the restore timer.
                            // removeCallbacks comes first so that only one restore is ever
                            // pending.
                            windowParams.screenBrightness = Functions.normalBrightness;
                            handler.removeCallbacks(brightnessRestore);
                            getActivity().getWindow().setAttributes(windowParams);
                            scheduleBrightnessReset();
                        }

                        // Each alias is matched by its exact actName; unknown names under the
                        // internal package do nothing when tapped.
                        if (packageName.equals("brirozo")) {
                            // Our internal command aliases use the brirozo packagename
                            if(actName.equals("Play")) {
                                Functions.togglePlayPause(context);
                            }
                            if(actName.equals("Next")) {
                                Functions.skipToNextTrack(context);
                            }
                            if(actName.equals("Prev")) {
                                Functions.skipToPreviousTrack(context);
                            }
                            if(actName.equals("Voice")) {
                                Intent voiceIntent = new Intent(context, SleepMode.class);
                                voiceIntent.putExtra("autostart",true);
                                startActivity(voiceIntent);
                            }
                            if(actName.equals("Direct Call")) {
                                // "set_loudspeaker" defaults to true; speakerEnable runs 900 ms
                                // later on a new Handler, so removeCallbacks on the shared handler
                                // never cancels it, and it fires after the call intent below has
                                // been started.
                                if (prefs.getBoolean("set_loudspeaker", true)) {
                                    // enable speakerphone
                                    new Handler().postDelayed(speakerEnable, 900);
                                }
                                // SDK above 22 means API 23 or later, where CALL_PHONE must be
                                // granted at run time.
                                if (Build.VERSION.SDK_INT > 22) {
                                    // Permission check for Android M/6.0/API23 or greater
                                    if (context.checkSelfPermission(Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED) {
                                        // Permission not granted, ask for it
                                        pendingNumber = extra;
                                        String[] perms = new String[]{Manifest.permission.CALL_PHONE};
                                        // Request code 202 must match the case in
                                        // onRequestPermissionsResult, which places the call once
                                        // the user grants the permission.
                                        requestPermissions(perms, 202);
                                    } else {
                                        // Otherwise run call intent
                                        try {
                                            // The number from extra is added to "tel:" as stored;
                                            // ActivityNotFoundException shows a long error toast
                                            // instead of crashing.
                                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + extra));
                                            startActivity(callIntent);
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(context, getString(R.string.error), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    // Proceed with call intent when SDK < 23
                                    try {
                                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + extra));
                                        startActivity(callIntent);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(context, getString(R.string.error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            if(actName.equals("Direct Message")) {
                                // SmsReply receives the number and the slot label, which is used
                                // as the contact name.
                                Intent messageIntent = new Intent(context, SmsReply.class);
                                messageIntent.putExtra("number", extra);
                                messageIntent.putExtra("contact",label);
                                startActivity(messageIntent);
                            }

                            if(actName.equals("Shortcut")) {
                                try {
                                    // Both a bad URI and an intent that cannot be started end in
                                    // the same error dialog.
                                    Intent shortcutIntent = Intent.parseUri(extra, 0);
                                    startActivity(shortcutIntent);
                                } catch (Exception e) {
                                    Functions.showDialog("ERROR", "Could not start application", context);
                                }
                            }
                            if(actName.equals("Exit")) {
                                // The cast assumes the host is UltimateCarDock.
                                UltimateCarDock activity = (UltimateCarDock) getActivity();
                                activity.exitApp();
                            }
                            if(actName.equals("SpeedoView")) {
                                startActivity(new Intent(context, Speedo.class));
                            }
                            if(actName.equals("Volume")) {
                                // ADJUST_SAME leaves the level unchanged, so with FLAG_SHOW_UI
                                // this only shows the music volume panel and plays a sound.
                                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME,AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                            }
                        } else {
                            // A fixed list of package names and prefixes is opened through the
                            // package's launch intent, which is null when the package has no
                            // launcher entry; all other packages get an explicit ACTION_MAIN
                            // intent for the stored package and activity name.
                            Intent intent;

                            // These apps are started with their launch intent

                            if(packageName.startsWith("com.snoggdoggler.android.applications.doggcatcher")) {
                                intent=context.getPackageManager().getLaunchIntentForPackage(packageName);
                            } else if(packageName.equalsIgnoreCase("com.ventismedia.android.mediamonkey")) {
                                intent=context.getPackageManager().getLaunchIntentForPackage(packageName);
                            } else if (packageName.startsWith("com.sirius")) {
                                intent=context.getPackageManager().getLaunchIntentForPackage(packageName);
                            } else if (packageName.startsWith("com.here.app.maps")) {
                                intent=context.getPackageManager().getLaunchIntentForPackage(packageName);
                            } else if (packageName.startsWith("com.palmerperformance.DashCommand")) {
                                intent=context.getPackageManager().getLaunchIntentForPackage(packageName);
                            } else if (packageName.startsWith("com.garmin.android")) {
                                intent=context.getPackageManager().getLaunchIntentForPackage(packageName);
                            } else {
                                // Any other standard Activity.....
                                intent = new Intent(Intent.ACTION_MAIN);
                                intent.setComponent(new ComponentName(packageName, actName));
                            }
                            // A null launch intent and a failed startActivity both show the same
                            // "no activity" dialog.
                            if (intent == null) {
                                Functions.showDialog(getString(R.string.e_oops), getString(R.string.e_noactivity), context);
                            } else {
                                try {
                                    startActivity(intent);
                                } catch (Exception e) {
                                    // The Activity cannot launch!!!
                                    Functions.showDialog(getString(R.string.e_oops), getString(R.string.e_noactivity), context);
                                }
                            }
                        }
                    }
                });
                // A final copy of the loop index, because the listener needs the slot number after
                // the loop has moved on.
                final int itemSlot = i;
                wrapper.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Extend the dim time on each touch
                        if (Functions.dimmingOn) {
                            windowParams.screenBrightness = Functions.normalBrightness;
                            handler.removeCallbacks(brightnessRestore);
                            getActivity().getWindow().setAttributes(windowParams);
                            scheduleBrightnessReset();
                        }
                        // Context menu dialog
                        DialogFragment frag = new ItemMenuDialogFragment();
                        Bundle args = new Bundle();
                        // The menu dialog gets the row id, slot and page so it can act on this
                        // exact entry.
                        args.putString("id", dbId);
                        args.putInt("item", itemSlot);
                        args.putInt("page",pageNumber);
                        frag.setArguments(args);
                        try {
                            frag.show(getFragmentManager(), "menu");
                        } catch (IllegalStateException e) {
                            Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                        // Returning true consumes the long press, so the click listener does not
                        // also fire.
                        return true;
                    }

                });

            } else {
                // Empty slot
                TextView txt = (TextView) view.findViewById(textIds[i]);
                // Empty slot: the background is cleared so no earlier photo stays visible, and the
                // "add" image with zero padding is shown; no long-click listener is set.
                txt.setText(context.getResources().getString(R.string.click2add));
                icon.setBackgroundResource(0);
                icon.setImageResource(R.drawable.add);
                icon.setPadding(0, 0, 0, 0);
                final int slot = i;
                wrapper.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (Functions.dimmingOn) {
                            windowParams.screenBrightness = Functions.normalBrightness;
                            handler.removeCallbacks(brightnessRestore);
                            getActivity().getWindow().setAttributes(windowParams);
                            scheduleBrightnessReset();
                        }
                        // The dialog arguments carry only the type, so the target page and slot
                        // are passed through Functions setters before the dialog opens.
                        Functions.setPickerPage(pageNumber);
                        Functions.setPickerSlot(slot); // work out which menu item we clicked
                        // Launch AppPicker
                        DialogFragment frag = new LauncherPickerDialog();
                        Bundle args = new Bundle();
                        args.putString("type", "picker");
                        frag.setArguments(args);
                        try {
                            frag.show(getFragmentManager(), "picker");
                        } catch (IllegalStateException e) {
                            Log.e("UCD", "Error opening app picker: " + e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts brightnessRestore after "set_brightdelay" seconds (resource default when unset); it
     * does nothing when dimming is off. Callers remove the pending restore first, so only one is
     * queued.
     */
    private void scheduleBrightnessReset() {
        if (Functions.dimmingOn) {
            int brightnessDelay = prefs.getInt("set_brightdelay",getResources().getInteger(R.integer.set_brightdelay));
            // convert seconds to ms
            long del = brightnessDelay * 1000;
            handler.postDelayed(brightnessRestore, del);
        }
    }

    /**
     * Dims the window back to the "set_selected_sleepbright" percentage, so 20 becomes 0.2f; the
     * isAdded check skips timers that fire after the fragment has been detached.
     */
    private Runnable brightnessRestore = new Runnable() {
        public void run() {
            // Prevent crashes from dangling timer threads when we are not attached to an Activity
            if (isAdded()) {
                int brightness = prefs.getInt("set_selected_sleepbright",getResources().getInteger(R.integer.set_selected_sleepbright));
                windowParams.screenBrightness = brightness / 100f;
                getActivity().getWindow().setAttributes(windowParams);
            }
        }
    };

    /**
     * Puts audio into call mode, ignoring a SecurityException, and then turns the speakerphone on
     * in either case.
     */
    private Runnable speakerEnable = new Runnable() {
        @Override
        public void run() {
            try {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            } catch (SecurityException e) {

            }
            audioManager.setSpeakerphoneOn(true);
        }
    };

    /**
     * Only request 202 is handled; a cancelled request has empty grantResults and takes the denied
     * branch, and other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handle Android M permission checks
        switch (requestCode) {
            case 202: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, place the pending call
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + pendingNumber));
                    startActivity(callIntent);
                } else {
                    // permission denied, tell the user
                    Functions.showDialog(getString(R.string.perm_denied), getString(R.string.perm_tel), getActivity());
                }
                return;
            }
        }
    }
}
