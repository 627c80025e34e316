package com.brirozo.ultimatecardock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.brirozo.ultimatecardock.setup.SetupPage1Fragment;
import com.brirozo.ultimatecardock.setup.SetupPage2Fragment;
import com.brirozo.ultimatecardock.setup.SetupPage3Fragment;
import com.brirozo.ultimatecardock.setup.SetupPage4Fragment;
import com.brirozo.ultimatecardock.setup.SetupPage5Fragment;

/**
 * The setup wizard: its five pages in order; the last one closes it.
 */
public class SetupWizard extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup);
        ((ViewPager) findViewById(R.id.vpPager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return SetupPage1Fragment.newInstance();
                    case 1:
                        return SetupPage2Fragment.newInstance();
                    case 2:
                        return SetupPage3Fragment.newInstance();
                    case 3:
                        return SetupPage4Fragment.newInstance();
                    default:
                        return SetupPage5Fragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return 5;
            }
        });
    }
}
