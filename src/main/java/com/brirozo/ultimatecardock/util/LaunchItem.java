package com.brirozo.ultimatecardock.util;

/**
 * One launchable entry; packageName "brirozo" marks a built-in dock action named by activity.
 */
public class LaunchItem {
    public String label;
    public String activity;
    public String packageName;
    public int index;

    public LaunchItem(int index, String label, String activity, String packageName) {
        this.index = index;
        this.label = label;
        this.activity = activity;
        this.packageName = packageName;
    }

    public String getLabel() {
        return label;
    }

}
