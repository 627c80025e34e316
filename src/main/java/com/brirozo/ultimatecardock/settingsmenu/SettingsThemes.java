/*
 * Shows the display, rotation, prompt and screen options stored in the default SharedPreferences,
 * and saves each change the moment the user makes it. onCreate reads every stored value (or its
 * default) into the widgets, then attaches one listener per widget; each listener writes a single
 * key through the shared editor and applies it at once. Choosing a rotation also sets
 * Functions.pagesChanged. The brightness delay is not edited in place: tapping its label opens a
 * dialog that clamps the entry to 1..600 and stores it in both the preferences and the brightDelay
 * field.
 */
package com.brirozo.ultimatecardock.settingsmenu;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.util.Functions;

public class SettingsThemes extends FragmentActivity {

    /**
     * Created once in onCreate and shared by every listener and by the delay dialog. Each listener
     * calls apply right after its put, so changes are written one by one rather than batched.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Delay as last loaded or saved. The dialog pre-fills from this field and OK overwrites it, so
     * reopening the dialog in the same activity shows the newest value without rereading
     * preferences.
     */
    private int brightDelay;
    /**
     * Kept as a field, while the other checkboxes are final locals captured by their own
     * listeners.
     */
    private CheckBox sleepBrightBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_themes);
        // Keeps the keyboard closed on entry even though the screen holds the voice prompt text
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ImageView actionicon = (ImageView) findViewById(R.id.action_icon);
        // The back icon only finishes the activity; nothing is left to save because every change
        // has already been applied.
        actionicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final RadioButton theme_default  = (RadioButton) findViewById(R.id.theme_default);
        final RadioButton theme_dark  = (RadioButton) findViewById(R.id.theme_dark);

        final CheckBox set_highres  = (CheckBox) findViewById(R.id.set_highres);
        final CheckBox set_backbtn  = (CheckBox) findViewById(R.id.set_backbtn);
        final CheckBox set_autoread  = (CheckBox) findViewById(R.id.set_autoread);
        final CheckBox set_fullscreen  = (CheckBox) findViewById(R.id.set_fullscreen);
        final CheckBox set_callconf  = (CheckBox) findViewById(R.id.set_callconf);
        final CheckBox set_screenon  = (CheckBox) findViewById(R.id.set_screenon);
        sleepBrightBox  = (CheckBox) findViewById(R.id.set_sleepbrightness);

        TextView lbl_voiceprompt = (TextView) findViewById(R.id.t_voicepromt);

        final RadioButton rotate_det  = (RadioButton) findViewById(R.id.rotate_dev);
        final RadioButton rotate_por  = (RadioButton) findViewById(R.id.rotate_port);
        final RadioButton rotate_land  = (RadioButton) findViewById(R.id.rotate_land);
        final RadioButton rotate_landr  = (RadioButton) findViewById(R.id.rotate_landr);
        final TextView set_brightdelay  = (TextView) findViewById(R.id.s_brightdelay);

        final TextView selected_sleepbright  = (TextView) findViewById(R.id.selected_sleepbright);
        final SeekBar sleepbright_seek  = (SeekBar) findViewById(R.id.seek_sleepbright);

        // The string resource is parsed as HTML, so any tags in it render as formatting, not as
        // literal text.
        lbl_voiceprompt.setText(Html.fromHtml(getString(R.string.s4t2)));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsThemes.this);
        // The editor must exist before the text watcher and click listeners below can fire.
        prefsEditor = prefs.edit();

        final EditText voiceprompt = (EditText) findViewById(R.id.voiceprompt);
        voiceprompt.setText(prefs.getString("voiceprompt", getResources().getString(R.string.say_what)));
        voiceprompt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                prefsEditor.putString("voiceprompt", s.toString());
                prefsEditor.apply();
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        String theme = prefs.getString("set_theme", "default");
        boolean highres = prefs.getBoolean("set_highres", false);
        boolean backbtn = prefs.getBoolean("set_backbtn", false);
        boolean autoread = prefs.getBoolean("set_autoread", false);
        boolean fullscreen = prefs.getBoolean("set_fullscreen", false);
        boolean callconf = prefs.getBoolean("set_callconf", false);
        // Screen-on is the only flag here that defaults to true; the rest default to false and
        // rotation defaults to index 0.
        boolean screenon = prefs.getBoolean("set_screenon", true);
        int rotate = prefs.getInt("set_rotate",0);

        boolean sleepbrightness = prefs.getBoolean("set_sleepbright", false);
        int sleepbrightlevel = prefs.getInt("set_selected_sleepbright",getResources().getInteger(R.integer.set_selected_sleepbright));

        brightDelay = prefs.getInt("set_brightdelay",getResources().getInteger(R.integer.set_brightdelay));
        // The progress is set before the seek bar listener is attached further down, so loading
        // the stored level does not trigger a write back.
        sleepbright_seek.setProgress(sleepbrightlevel);
        // Shown as a percentage, e.g. a stored level of 40 displays "40%".
        selected_sleepbright.setText(""+sleepbrightlevel+"%");

        // Only "default" and "dark" match a button; any other stored theme string leaves both
        // unchecked. Likewise rotation 0 to 3 selects one of the four rotation buttons in order,
        // and any other index selects none.
        if (theme.equals("default")) theme_default.setChecked(true);
        if (theme.equals("dark")) theme_dark.setChecked(true);
        if (highres) set_highres.setChecked(true);
        if (rotate == 0) rotate_det.setChecked(true);
        if (rotate == 1) rotate_por.setChecked(true);
        if (rotate == 2) rotate_land.setChecked(true);
        if (rotate == 3) rotate_landr.setChecked(true);
        if (backbtn) set_backbtn.setChecked(true);
        if (autoread) set_autoread.setChecked(true);
        if (fullscreen) set_fullscreen.setChecked(true);
        if (sleepbrightness) sleepBrightBox.setChecked(true);
        if (callconf) set_callconf.setChecked(true);
        if (screenon) set_screenon.setChecked(true);

        set_callconf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Click listeners run after the box has toggled, so isChecked already gives the
                // new state that is stored.
                if (set_callconf.isChecked()) prefsEditor.putBoolean("set_callconf", true);
                else prefsEditor.putBoolean("set_callconf", false);
                prefsEditor.apply();
            }
        });

        set_screenon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (set_screenon.isChecked()) prefsEditor.putBoolean("set_screenon", true);
                else prefsEditor.putBoolean("set_screenon", false);
                prefsEditor.apply();
            }
        });

        theme_default.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each theme button writes its fixed string; clicking the already selected one
                // writes the same value again.
                prefsEditor.putString("set_theme", "default");
                prefsEditor.apply();
            }
        });

        theme_dark.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prefsEditor.putString("set_theme", "dark");
                prefsEditor.apply();
            }
        });

        set_highres.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (set_highres.isChecked()) prefsEditor.putBoolean("set_highres", true);
                else prefsEditor.putBoolean("set_highres", false);
                prefsEditor.apply();
            }
        });

        set_backbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (set_backbtn.isChecked()) prefsEditor.putBoolean("set_backbtn", true);
                else prefsEditor.putBoolean("set_backbtn", false);
                prefsEditor.apply();
            }
        });

        set_autoread.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (set_autoread.isChecked()) prefsEditor.putBoolean("set_autoread", true);
                else prefsEditor.putBoolean("set_autoread", false);
                prefsEditor.apply();
            }
        });

        rotate_det.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Indices 0 to 3 written by the four rotation buttons match the mapping used when
                // restoring the selection above.
                prefsEditor.putInt("set_rotate", 0);
                prefsEditor.apply();
                // Choosing any rotation also sets Functions.pagesChanged to true, in addition to
                // saving the rotation index.
                Functions.pagesChanged = true;
            }
        });

        rotate_por.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prefsEditor.putInt("set_rotate", 1);
                prefsEditor.apply();
                Functions.pagesChanged = true;
            }
        });

        rotate_land.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prefsEditor.putInt("set_rotate", 2);
                prefsEditor.apply();
                Functions.pagesChanged = true;
            }
        });

        rotate_landr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prefsEditor.putInt("set_rotate", 3);
                prefsEditor.apply();
                Functions.pagesChanged = true;
            }
        });


        set_fullscreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (set_fullscreen.isChecked()) prefsEditor.putBoolean("set_fullscreen", true);
                else prefsEditor.putBoolean("set_fullscreen", false);
                prefsEditor.apply();
            }
        });

        sleepBrightBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (sleepBrightBox.isChecked()) prefsEditor.putBoolean("set_sleepbright", true);
                else prefsEditor.putBoolean("set_sleepbright", false);
                prefsEditor.apply();
            }
        });

        sleepbright_seek.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    // Called for every progress step while dragging, so each intermediate level is
                    // written and the label follows the thumb.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        selected_sleepbright.setText(""+progress+"%");

                        prefsEditor.putInt("set_selected_sleepbright", progress);
                        prefsEditor.apply();
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        set_brightdelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBrightDelayDialog();
            }
        });

    }

    /**
     * Builds a dialog on the edit_label layout, pre-filled with brightDelay. OK parses, clamps and
     * saves the value; Cancel discards it.
     */
    private void showBrightDelayDialog() {
        final Dialog dialog = new Dialog(SettingsThemes.this, R.style.MyDialog);
        View view = View.inflate(SettingsThemes.this, R.layout.edit_label, null);
        dialog.setContentView(view);

        TextView header = (TextView) view.findViewById(R.id.d_header);
        TextView message = (TextView) view.findViewById(R.id.d_message);
        final EditText label = (EditText) view.findViewById(R.id.label);
        // Together with number-only input, this limits the entry to at most four characters, so
        // out-of-range values such as 0 or 9999 are left for the clamps in the OK handler.
        label.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
        label.setInputType(InputType.TYPE_CLASS_NUMBER);
        label.setText(String.valueOf(brightDelay));
        header.setText(getResources().getString(R.string.pop_bright));
        message.setText(getResources().getString(R.string.pop_brightsum));
        Button btnOK = (Button) view.findViewById(R.id.btnOK);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

        // All dialog text uses the shared typeface held in Functions.regularTypeface.
        btnOK.setTypeface(Functions.regularTypeface);
        btnCancel.setTypeface(Functions.regularTypeface);
        header.setTypeface(Functions.regularTypeface);
        message.setTypeface(Functions.regularTypeface);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String delayText = label.getText().toString();
                // An empty field is treated as 1, the lowest allowed delay.
                if (delayText.equals("")) delayText = "1";
                int newdelay = Integer.valueOf(delayText);
                // Clamps to 1..600: "0" becomes 1, "750" becomes 600, "45" stays 45.
                if(newdelay<1) newdelay = 1;
                if(newdelay>600) newdelay = 600;
                // Updating the field as well as the preferences lets the next dialog open with
                // this value.
                brightDelay = newdelay;
                prefsEditor.putInt("set_brightdelay", newdelay);
                prefsEditor.apply();
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves both the field and the stored delay unchanged.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
