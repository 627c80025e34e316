/*
 * Shows a countdown before a call is placed, naming the contact or, failing that, the number. A
 * six-second CountDownTimer updates the text each second. When it finishes, it dismisses the
 * dialog and asks the SleepMode host to dial. Cancel instead asks the host to cancel voice
 * handling. Every dismissal stops the timer, so dialNumber runs only when the countdown ends.
 */
package com.brirozo.ultimatecardock.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.SleepMode;

public class CallingDialogFragment extends DialogFragment {

    public View dialogView;

    private CountDownTimer countDownTimer;

    /**
     * Stores number and name in the arguments that onCreateDialog reads back; a fragment made with
     * the bare constructor has null arguments and fails there.
     */
    public static CallingDialogFragment newInstance(String number, String name) {
        CallingDialogFragment fragment = new CallingDialogFragment();
        Bundle args = new Bundle();
        args.putString("num", number);
        args.putString("name", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String num = getArguments().getString("num");
        final String name = getArguments().getString("name");

        final Dialog dialog = new Dialog(getActivity(), R.style.CallDialog);

        dialogView = View.inflate(getActivity(), R.layout.dialog_calling, null);
        dialog.setContentView(dialogView);

        TextView callingto = (TextView) dialogView.findViewById(R.id.callingto);
        callingto.setTypeface(Functions.regularTypeface);
        String callingName;
        // A null or empty name falls back to the number.
        if (name != null && !name.equals("")) {
            callingName = name;
        } else {
            callingName = num;
        }
        callingto.setText(this.getString(R.string.d_calling) + "\n" + callingName);

        Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
        btnCancel.setTypeface(Functions.regularTypeface);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SleepMode) getActivity()).cancelVoice();
                dialog.dismiss();
            }
        });

        final TextView countdown = (TextView) dialogView.findViewById(R.id.countdown);
        countdown.setTypeface(Functions.regularTypeface);
        // Six seconds in one-second ticks; the shown value is the remaining milliseconds divided
        // by 1000 with integer division, so 4999 ms reads as 4.
        countDownTimer = new CountDownTimer(6000, 1000) {
            public void onTick(long millisUntilFinished) {
                String text = String.valueOf(millisUntilFinished / 1000);
                countdown.setText(text);
            }

            public void onFinish() {
                countdown.setVisibility(View.GONE);
                dialog.dismiss();
                ((SleepMode) getActivity()).dialNumber();
            }
        }.start();

        dialog.show();
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancel, back press and onFinish all end up here through the dialog's dismissal.
        // Cancelling the timer stops onFinish from dialing after the dialog is gone.
        countDownTimer.cancel();
        super.onDismiss(dialog);
    }

}
