/*
 * Builds the setup page where the user edits the voice prompt text. It styles three texts, fills
 * an EditText from the voiceprompt preference, and saves the text back under that key on every
 * change.
 */
package com.brirozo.ultimatecardock.setup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.util.Functions;

public class SetupPage4Fragment extends Fragment {



    public static SetupPage4Fragment newInstance() {
        return new SetupPage4Fragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.setup_f4, container, false);

        TextView t1 = (TextView) rootView.findViewById(R.id.s4t1);
        TextView t2 = (TextView) rootView.findViewById(R.id.s4t2);
        TextView t3 = (TextView) rootView.findViewById(R.id.s4t3);

        t1.setTypeface(Functions.lightTypeface);
        t2.setTypeface(Functions.lightTypeface);
        t3.setTypeface(Functions.lightTypeface);

        t2.setText(Functions.fromHtml(getString(R.string.s4t2)));
        t3.setText(Functions.fromHtml(getString(R.string.s4t3)));


        final Context context = getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor  editor = sharedPref.edit();

        // Set Edittext
        final EditText prompttext = (EditText) rootView.findViewById(R.id.voiceprompt);

        // If voiceprompt has never been saved, the localized say_what string is shown, but it is
        // not stored until the user edits the field.
        String edittext = sharedPref.getString("voiceprompt", context.getString(R.string.say_what));

        // The text is set before the watcher is attached, so loading the saved value does not
        // write it back.
        prompttext.setText(edittext);

        // Change Edittext
        prompttext.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke stores the whole current text and applies it. Clearing the field
                // stores an empty string, and because the key then exists, the next load shows
                // empty text rather than the say_what default.
                editor.putString("voiceprompt", s.toString()); editor.apply();
            }
        });

        return rootView;

    }
}
