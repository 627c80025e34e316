/*
 * Shows a dialog listing every activity that answers the main launcher intent, so the user can
 * pick one. Outside settings mode it also lists a set of built-in dock actions. onCreateDialog
 * reads the "type" and "num" arguments, shows the dialog with a loading text, and starts
 * LauncherLoadTask after 300 ms. The task queries the package manager off the UI thread into the
 * activities field. Back on the UI thread, buildList wraps each result as a LaunchItem, sorts the
 * items by label and binds them to an AppAdapter in the RecyclerView. That step runs only while
 * dialog is still showing, and onDestroyView and onDetach end it by setting dialog to null.
 */
package com.brirozo.ultimatecardock.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

public class LauncherPickerDialog extends DialogFragment {
	
	/**
	 * Written by queryActivities on the worker thread and read by buildList on the UI thread; it
	 * stays null if the query throws before assigning it.
	 */
	List<ResolveInfo> activities;
	PackageManager packageManager;
	Context context;
	Dialog dialog;
	View rootView;
	TextView loadingText;
	private boolean settingsMode = false;
	/**
	 * buildList appends to this list and never clears it.
	 */
	ArrayList<LaunchItem> items = new ArrayList<LaunchItem>();
	/**
	 * Static, so it is shared by every instance; buildList sets it to the last loop index, and the
	 * built-in actions take their indexes from it. For example, with 40 activities it ends at 39.
	 */
	protected static int nextIndex;
	/**
	 * Static, copied from the "num" argument in onCreateDialog and passed unchanged to the
	 * AppAdapter.
	 */
	protected static int num;

	private class LauncherLoadTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			// Runs on a worker thread; the parameters are ignored by the query.
			return queryActivities(params);
		}

		@Override
		protected void onProgressUpdate(Void... progress){
			updateProgress(progress);
		}

		@Override
		protected void onPostExecute(String result){

			// Runs on the UI thread after the query, which is why it may touch views.
			buildList(result);
		}

		protected void updateProgress(Void... values) {

		}


		/**
		 * Asks the package manager for every activity matching ACTION_MAIN with CATEGORY_LAUNCHER.
		 * Any exception is swallowed and leaves activities unchanged, and the returned string is
		 * only a marker that buildList does not read.
		 */
		protected String queryActivities(String... results){
			try{
				packageManager   = context.getPackageManager();
				Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				activities = packageManager.queryIntentActivities(intent,0);

			}catch (Exception e){}
			return "Executed";
		}

		protected void buildList(String result){
			// Skips all work if the task was cancelled or the dialog was dismissed or destroyed in
			// the meantime, because rootView and loadingText would no longer be on screen.
			if (!isCancelled() && dialog != null && dialog.isShowing()) {
				if (activities != null) {
					for (int x = 0; x < activities.size(); x++) {
						// Each label is loaded through the package manager saved by
						// queryActivities, and the class and package names are stored beside it.
						String label = activities.get(x).loadLabel(packageManager).toString();
						String activity = activities.get(x).activityInfo.name;
						String packageName = activities.get(x).activityInfo.packageName;
						items.add(new LaunchItem(x, label, activity, packageName));
						nextIndex = x;
					}
				}
					// Built-in actions, offered outside the settings screen
					if (!settingsMode) {
						// The "brirozo" package marks these as internal actions, and the class
						// field holds the action name.
						items.add(new LaunchItem(nextIndex, context.getString(R.string.ic0), "Play",
								"brirozo"));
						items.add(new LaunchItem(nextIndex + 1, context.getString(R.string.ic1), "Next",
								"brirozo"));
						items.add(new LaunchItem(nextIndex + 2, context.getString(R.string.ic2), "Prev",
								"brirozo"));
						items.add(new LaunchItem(nextIndex + 3, context.getString(R.string.ic3), "Voice",
								"brirozo"));
						items.add(new LaunchItem(nextIndex + 4, context.getString(R.string.ic4), "DC",
								"brirozo"));
						items.add(new LaunchItem(nextIndex + 5, context.getString(R.string.ic5), "DM",
								"brirozo"));
						items.add(new LaunchItem(nextIndex + 6, context.getString(R.string.ic6), "SpeedoView",
								"brirozo"));
						items.add(new LaunchItem(nextIndex + 7, context.getString(R.string.ic7), "Shortcuts",
								"brirozo"));
						items.add(new LaunchItem(nextIndex + 8, context.getString(R.string.ic8), "Exit",
								"brirozo"));
						items.add(new LaunchItem(nextIndex + 9, context.getString(R.string.ic9), "Volume",
								"brirozo"));
						items.add(new LaunchItem(nextIndex + 9, context.getString(R.string.ic10), "Weather",
								"brirozo"));
					}

					// The sort runs after the built-in actions are added, so they are mixed in
					// alphabetically among the apps; list order follows labels, not item indexes.
					Collections.sort(items, new Comparator<LaunchItem>() {
						public int compare(LaunchItem item1, LaunchItem item2) {
							return compareEntries(item1, item2);
						}

						public int compareEntries(LaunchItem e1, LaunchItem e2) {
							return e1.getLabel().compareToIgnoreCase(e2.getLabel());
						}
					});

					// The adapter receives settingsMode, num and the hosting activity along with
					// the sorted items.
					AppAdapter adapter = new AppAdapter(context, items, settingsMode, num, getActivity());

					// The loading text is hidden only once the list is ready to bind.
					loadingText.setVisibility(View.GONE);
					RecyclerView lstOptions = (RecyclerView) rootView
							.findViewById(R.id.lv);
					lstOptions.setHasFixedSize(true);

					lstOptions.setAdapter(adapter);
					lstOptions.setLayoutManager(new LinearLayoutManager(context));
			}

		}
	}


	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		context = getActivity();
		
		// getArguments must be non-null here, so callers have to set arguments. Only the exact
		// value "settings" turns settings mode on; a missing or different type leaves it off.
		String type = getArguments().getString("type");
		num = getArguments().getInt("num");
		if (type != null) {
			if (type.equals("settings")) {
				settingsMode = true;
			}
		}
		
		// The dialog is shown at once with its loading text, before the slower package query
		// starts.
		dialog = new Dialog(context, R.style.MyDialog);
		
		rootView = View.inflate(context, R.layout.picker_dialog, null);
		loadingText = (TextView) rootView.findViewById(R.id.loading);
		
		dialog.setContentView(rootView);
		dialog.show();
		final Handler mHandler = new Handler();


        // The task starts 300 ms later. An OutOfMemoryError thrown while starting it is logged
        // under "UCD" and shown in place of the loading text.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
				try {
					LauncherLoadTask loader = new LauncherLoadTask();
					loader.execute("");
				} catch (OutOfMemoryError e){
					Log.e("UCD", "Out of memory: " + e);
					loadingText.setText("Out of memory: " + e);
				}
            }
        }, 300);
		return dialog;
	}

	@Override
	public void onDestroyView() {
		// For a retained instance, clearing the dismiss message means dismissing the dialog no
		// longer posts the fragment's dismiss callback when the view is torn down.
		if (dialog != null && this.getRetainInstance()) {
			dialog.setDismissMessage(null);
		}
		// A null dialog makes any task still running skip buildList's work.
		dialog = null;
		super.onDestroyView();
	}
	@Override
	public void onDetach() {
		// Cleared again on detach, so a late task cannot bind to a fragment that has left its
		// activity.
		dialog = null;
		super.onDetach();
	}

}
