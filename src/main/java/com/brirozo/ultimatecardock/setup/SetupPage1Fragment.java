/*
 * Builds the first page of the setup pager. It inflates the intro layout, applies the shared light
 * typeface and HTML-formatted strings to its two texts, and wires a button that moves the host
 * activity's pager on to the next page.
 */
package com.brirozo.ultimatecardock.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;
import com.brirozo.ultimatecardock.util.Functions;

public class SetupPage1Fragment extends Fragment {


    public static SetupPage1Fragment newInstance() {
        return new SetupPage1Fragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.setup_f1, container, false);

        Button btn = (Button) rootView.findViewById(R.id.s1btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager is looked up in the host activity, not in this page's view, so the
                // host layout must hold a ViewPager with id vpPager or this cast and call fail;
                // index 1 is the second page, and true animates the scroll.
                ViewPager vp = (ViewPager) getActivity().findViewById(R.id.vpPager);
                vp.setCurrentItem(1, true);
            }
        });

        TextView s1 = (TextView) rootView.findViewById(R.id.s1);
        TextView s2 = (TextView) rootView.findViewById(R.id.s2);

       s1.setTypeface(Functions.lightTypeface);
       s1.setText(Functions.fromHtml(getString(R.string.s1)));

       s2.setTypeface(Functions.lightTypeface);
       s2.setText(Functions.fromHtml(getString(R.string.s2)));

        return rootView;

    }
}
