/*
 * Builds the last setup page. It styles five texts, fills four of them with HTML-formatted
 * strings, and wires a button that closes the hosting activity.
 */
package com.brirozo.ultimatecardock.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.util.Functions;

public class SetupPage5Fragment extends Fragment {


    public static SetupPage5Fragment newInstance() {
        return new SetupPage5Fragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.setup_f5, container, false);

        TextView t1 = (TextView) rootView.findViewById(R.id.s5t1);
        TextView t2 = (TextView) rootView.findViewById(R.id.s5t2);
        TextView t3 = (TextView) rootView.findViewById(R.id.s5t3);
        TextView t4 = (TextView) rootView.findViewById(R.id.s5t4);
        TextView t5 = (TextView) rootView.findViewById(R.id.s5t5);
        t1.setTypeface(Functions.lightTypeface);
        t2.setTypeface(Functions.lightTypeface);
        t3.setTypeface(Functions.lightTypeface);
        t4.setTypeface(Functions.lightTypeface);
        t5.setTypeface(Functions.lightTypeface);


        // t5 gets the light typeface but no text here, so it shows whatever text its layout
        // defines.
        t1.setText(Functions.fromHtml(getString(R.string.s5t1)));
        t2.setText(Functions.fromHtml(getString(R.string.s5t2)));
        t3.setText(Functions.fromHtml(getString(R.string.s5t3)));
        t4.setText(Functions.fromHtml(getString(R.string.s5t4)));



        // Finish activity
        Button btn = (Button) rootView.findViewById(R.id.s5btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish closes the whole host activity, not just this page; nothing is saved
                // here, because the earlier pages store each choice as soon as it is made.
                getActivity().finish();
            }
        });


        return rootView;

    }
}
