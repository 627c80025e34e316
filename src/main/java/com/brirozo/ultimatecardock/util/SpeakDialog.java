/*
 * Builds the voice prompt dialog: a header in the shared dialog typeface above a microphone image.
 * If either the "set_vrOffline" or the "set_altOffline" preference is true, the image switches to
 * micoffline; unset preferences count as false. Tapping the image dismisses the fragment.
 */
package com.brirozo.ultimatecardock.util;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;

public class SpeakDialog extends DialogFragment {

	public SpeakDialog() {
		super();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Dialog dialog = new Dialog(getActivity(), R.style.dialogPop);
		View rootView = View.inflate(getActivity(), R.layout.speak_dialog, null);
		dialog.setContentView(rootView);
		TextView info  = (TextView)rootView.findViewById(R.id.sp_header);
		ImageView progress = (ImageView)rootView.findViewById(R.id.pr_progress);
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		boolean offlineVoiceRec = sharedPrefs.getBoolean("set_vrOffline", false);
		boolean offlineRec = sharedPrefs.getBoolean("set_altOffline", false);
		if (offlineVoiceRec || offlineRec) progress.setImageResource(R.drawable.micoffline);
		progress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// dismiss throws IllegalStateException once the fragment's state has been
					// saved. The exception is caught, so such a tap is ignored.
					dismiss();
				} catch (IllegalStateException e){}
		}
		});
		info.setTypeface(Functions.dialogTypeface);
		return dialog;
	}
}
