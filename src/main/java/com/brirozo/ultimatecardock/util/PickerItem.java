package com.brirozo.ultimatecardock.util;

import android.support.v4.app.NotificationCompat;

/**
 * Pairs a list position and display label with the car conversation that a reply goes to.
 */
public class PickerItem {
	public int index;
	public String label;
	public NotificationCompat.CarExtender.UnreadConversation target;
	public PickerItem(int index, String label, NotificationCompat.CarExtender.UnreadConversation target) {
		this.index = index;
		this.label = label;
		this.target = target;
	}
}
