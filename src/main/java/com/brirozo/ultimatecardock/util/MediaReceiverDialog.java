/*
 * Shows a dialog listing the apps that declare a receiver for media button broadcasts, so the user
 * can pick a music player. onCreateDialog reads the optional "num" and "isSetting" arguments, sets
 * the header, shows the dialog and starts ReceiverLoadTask after 300 ms. The task queries
 * broadcast receivers for ACTION_MEDIA_BUTTON off the UI thread. buildList then drops a fixed set
 * of receivers matched by class or package name, wraps the rest as LaunchItems, sorts them by
 * label and binds them to an AppAdapter. The static dialog field gates that build step: once it is
 * null or hidden, nothing is bound.
 */
package com.brirozo.ultimatecardock.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

    public class MediaReceiverDialog extends DialogFragment {

        /**
         * Written on the worker thread by queryReceivers and read on the UI thread by buildList;
         * it stays null if the query throws before assigning it.
         */
        List<ResolveInfo> receivers;
        PackageManager packageManager;
        Context context;
        private boolean settingsMode = false;
        /**
         * Static, so every instance of this fragment shares it, and onDestroyView or onDetach of
         * any instance clears it for all of them.
         */
        static Dialog dialog;
        View rootView;
        TextView loadingText;

        /**
         * Static and shared across instances; it keeps its last value when an opening call passes
         * no "num" argument.
         */
        protected static int num;

        /**
         * Appended to by buildList and never cleared.
         */
        ArrayList<LaunchItem> items = new ArrayList<LaunchItem>();
        private class ReceiverLoadTask extends AsyncTask<String, Void, String> {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(String... params) {
                // Runs on a worker thread; the string parameters are not used.
                return queryReceivers(params);
            }

            @Override
            protected void onProgressUpdate(Void... progress){
                updateProgress(progress);
            }

            @Override
            protected void onPostExecute(String result){

                // Runs on the UI thread, so buildList may update the views.
                buildList(result);
            }

            /**
             * Builds a media button intent with no target package and asks the package manager for
             * every receiver registered for it. Exceptions are swallowed and leave receivers
             * unchanged, and the returned string is only a marker.
             */
            protected String queryReceivers(String... results){
                try{
                    packageManager   = context.getPackageManager();
                    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    receivers = MediaReceiverDialog.this.context.getPackageManager().queryBroadcastReceivers(intent,0);

                }catch (Exception e){}
                return "Executed";
            }

            protected void buildList(String result){
                    // Skips building if the task was cancelled or the dialog is gone or hidden,
                    // since the views would no longer be displayed.
                    if (!isCancelled() && dialog != null && dialog.isShowing()) {
                        if (receivers != null) {
                            // x is the receiver's position in the query result and is kept as the
                            // item index even when earlier entries are filtered out. If receiver 2
                            // is skipped, the items carry 0, 1 and 3.
                            for (int x = 0; x < receivers.size(); x++) {
                                ActivityInfo act = receivers.get(x).activityInfo;
                                // Logged before filtering, so the log also shows the receivers
                                // that are skipped.
                                Log.i("UCD", "n:" + act.packageName + " :a:" + act.name);

                                // Skip the listed receivers; only the others are offered as players
                                if (!act.name
                                        .equals("com.spotify.music.internal.receiver.VideoMediaButtonReceiver")) {
                                    // A receiver is kept only if it passes every nested test.
                                    // These first tests compare the full receiver class name, so
                                    // other receivers from the same app can still appear.
                                    if (!act.name
                                            .equals("com.sec.factory.app.factorytest.MediaButtonIntentReceiver")) {
                                        if (!act.name
                                                .equals("flipboard.service.audio.MediaPlayerService$MusicIntentReceiver")) {
                                            if (!act.name
                                                    .equals("com.sec.android.app.mediasync.receiver.RemoteControlReceiver")) {

                                                if (!act.name
                                                        .equals("com.sec.android.app.videoplayer.receiver.VideoBtReceiver")) {
                                                    if (!act.name
                                                            .equals("com.sec.android.app.voicerecorder.util.MediaButtonReceiver")) {
                                                        if (!act.name
                                                                .equals("com.google.apps.dots.android.newsstand.audio.MediaButtonIntentReceiver")) {
                                                            if (!act.name
                                                                    .equals("com.sec.android.mmapp.RemoteControlReceiver")) {
                                                                if (!act.name
                                                                        .equals("com.infraware.uxcontrol.voice.module.AudioHWKeyReceiver")) {
                                                                    if (!act.name
                                                                            .equals("com.flixster.android.cast.CastBroadcastReceiver")) {
                                                                        if (!act.name
                                                                                .equals("com.amazon.music.playback.ButtonReceiver")) {
                                                                            // From here some tests compare the package name
                                                                            // instead, which drops every receiver of that app.
                                                                            if (!act.packageName
                                                                                    .equals("com.gotv.crackle.handset")) {
                                                                                if (!act.packageName
                                                                                        .equals("air.com.vudu.air.DownloaderTablet")) {
                                                                                    if (!act.packageName
                                                                                            .equals("com.netflix.mediaclient")) {
                                                                                        if (!act.packageName
                                                                                                .equals("com.hulu.plus")) {
                                                                                            // This is a prefix test: any package whose name
                                                                                            // starts with this string is skipped.
                                                                                            if (!act.packageName
                                                                                                    .startsWith("com.opera")) {
                                                                                                if (!act.packageName
                                                                                                        .equals("com.yidio.androidapp")) {

                                                                                                    // These prefix tests on the class name skip every
                                                                                                    // receiver whose class lies under the given package
                                                                                                    // path.
                                                                                                    if (!act.name
                                                                                                            .startsWith("org.chromium.chrome.browser")) {

                                                                                                        if (!act.name
                                                                                                                .startsWith("com.google.android.libraries.youtube.player")) {
                                                                                                            if (!act.name
                                                                                                                    .equals("com.microsoft.skydrive.chromecast.OneDriveCastIntentReceiver")) {
                                                                                                                if (!act.packageName
                                                                                                                        .equals("com.amazon.avod.thirdpartyclient")) {
                                                                                                                    if (!act.name
                                                                                                                            .equals("com.ghisler.android.TotalCommander.PlayIntentReceiver")) {
                                                                                                                        if (!act.packageName
                                                                                                                                .equals("com.google.android.apps.books")) {
                                                                                                                            if (!act.name
                                                                                                                                    .equals("com.plexapp.plex.audioplayer.AudioIntentReceiver")) {

                                                                                                                                // The label is loaded through the package manager
                                                                                                                                // saved by queryReceivers. The receiver's class and
                                                                                                                                // package names are stored with it.
                                                                                                                                String label = receivers.get(x)
                                                                                                                                        .loadLabel(packageManager).toString();
                                                                                                                                String activity = act.name;
                                                                                                                                String packageName = act.packageName;
                                                                                                                                items.add(new LaunchItem(x, label, activity, packageName));
                                                                                                                            }}}}}}}}}}}}}}}}}}}}}}}}
                            }
                        }

                                // The sort ignores case. Collections.sort is stable, so equal
                                // labels keep their query order.
                                Collections.sort(items, new Comparator<LaunchItem>() {
                                    public int compare(LaunchItem item1, LaunchItem item2) {
                                        return compareEntries(item1, item2);
                                    }

                                    public int compareEntries(LaunchItem e1, LaunchItem e2) {
                                        return e1.getLabel().compareToIgnoreCase(e2.getLabel());
                                    }
                                });

                                // The adapter receives settingsMode, num and the hosting activity
                                // along with the filtered, sorted items.
                                AppAdapter adapter = new AppAdapter(context, items, settingsMode, num, getActivity());

                                // The loading text is hidden only once the list is ready to bind.
                                loadingText.setVisibility(View.GONE);
                                RecyclerView lstOptions = (RecyclerView) rootView
                                        .findViewById(R.id.lv);
                                // The RecyclerView gets its adapter and a vertical linear layout
                                // manager here.
                                lstOptions.setHasFixedSize(true);

                                lstOptions.setAdapter(adapter);
                                lstOptions.setLayoutManager(new LinearLayoutManager(context));
                    }

            }

            protected void updateProgress(Void... values) {

            }

        }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops dismissal of the dialog from
        // posting the fragment's dismiss callback.
        if (dialog != null && this.getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        // Because the field is static, this also makes a task started by any other instance skip
        // its build step.
        dialog = null;
        super.onDestroyView();
    }
    @Override
    public void onDetach() {
        // Cleared again on detach so that no pending task binds after the fragment leaves its
        // activity.
        dialog = null;
        super.onDetach();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Kept in a field because the task reads it later to reach the package manager and build
        // the adapter.
        context = getActivity();

        // Both arguments are optional, but getArguments must be non-null. Without "num" the static
        // num keeps the value left by an earlier dialog, and without "isSetting" settings mode
        // stays false.
        if (getArguments().containsKey("num")) {
            num = getArguments().getInt("num");
        }
        if (getArguments().containsKey("isSetting")) {
            settingsMode = getArguments().getBoolean("isSetting");
        }

        dialog = new Dialog(context, R.style.MyDialog);

        rootView = View.inflate(context, R.layout.picker_dialog, null);
        loadingText = (TextView) rootView.findViewById(R.id.loading);
        // The header is set here because this class inflates the same picker_dialog layout as the
        // launcher picker.
        TextView header = (TextView)rootView.findViewById(R.id.d_header);
        header.setText(getString(R.string.set_h_musicplayer));

        dialog.setContentView(rootView);
        // The dialog is shown at once with its loading text, before the slower query starts.
        dialog.show();
        final Handler mHandler = new Handler();

        // The task starts 300 ms later. An OutOfMemoryError thrown while starting it is logged
        // under "UCD" and shown in the loading text.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ReceiverLoadTask loader = new ReceiverLoadTask();
                    loader.execute("");
                } catch (OutOfMemoryError e){
                    Log.e("UCD", "Out of memory: " + e);
                    loadingText.setText("Out of memory: " + e);
                }
            }
        }, 300);
        return dialog;
    }
    }
