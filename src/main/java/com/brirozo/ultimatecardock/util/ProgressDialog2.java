/*
 * Builds a busy dialog: a header and an info line in the shared dialog typeface, above an image
 * spun by the rotate_progress animation. When the "set_vrOffline" preference is true, the info
 * line is replaced by the "working" string; otherwise it keeps the layout's text. The method only
 * creates and returns the dialog and never shows it itself.
 */
package com.brirozo.ultimatecardock.util;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;

public class ProgressDialog2 extends DialogFragment {

	public ProgressDialog2() {
		super();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Dialog dialog = new Dialog(getActivity(), R.style.dialogPop);
		View rootView = View.inflate(getActivity(), R.layout.progress_dialog, null);
		dialog.setContentView(rootView);
		TextView header  = (TextView)rootView.findViewById(R.id.pr_header);
		TextView info = (TextView)rootView.findViewById(R.id.pr_info);
		header.setTypeface(Functions.dialogTypeface);
		info.setTypeface(Functions.dialogTypeface);
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// An unset preference reads as false, so the layout's own info text stays.
		boolean offlineVoiceRec = sharedPrefs.getBoolean("set_vrOffline", false);
		if (offlineVoiceRec) info.setText(getString(R.string.working));
		ImageView progress = (ImageView)rootView.findViewById(R.id.pr_progress);
		// The animation starts as soon as the dialog is built and is never stopped here.
		Animation mRotate= AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_progress);
		progress.startAnimation(mRotate);
		return dialog;
	}
}
