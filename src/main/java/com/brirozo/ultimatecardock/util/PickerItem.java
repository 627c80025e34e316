package com.brirozo.ultimatecardock.util;

import android.support.v4.a.ad;

/**
 * Pairs a list position and display label with a target of type ad.e.a_2.
 */
public class PickerItem {
	public int index;
	public String label;
	public ad.e.a_2 target;
	public PickerItem(int index, String label, ad.e.a_2 target) {
		this.index = index;
		this.label = label;
		this.target = target;
	}
}
