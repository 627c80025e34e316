/*
 * Turns a list of Bluetooth device entries into list rows, inflating the bt_item layout when no
 * row is recycled and filling its label with the entry's trimmed name.
 */
package com.brirozo.ultimatecardock.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brirozo.ultimatecardock.R;

import java.util.ArrayList;

public class BtDeviceAdapter extends ArrayAdapter<BtDeviceEntry> {
	
	private Context context;
	private ArrayList<BtDeviceEntry> items;
	
	public BtDeviceAdapter(Context context, int textViewResourceId, ArrayList<BtDeviceEntry> array) {
		super(context, textViewResourceId, array);
		this.context = context;
		this.items = array;
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		// A recycled row is reused as is, which avoids inflating a layout per row; a reused row
		// keeps its old label if the entry at this position is null.
		if (v == null) {
			v = View.inflate(this.context, R.layout.bt_item, null);
		}		
		
    	BtDeviceEntry entry = items.get(position);
		
		if (entry != null) {
			TextView label = (TextView) v.findViewById(R.id.label);
			
			if (label != null) {
				label.setText(entry.name.trim());
			}		
		}
		
		return v;
	}
}
