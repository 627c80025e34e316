/*
 * Holds shared constant arrays: package names of known messaging apps, plus two distance
 * multipliers and two precision values.
 */
package com.brirozo.ultimatecardock.util;

public interface AppConstants {
    String[] smsPackages = {"com.google.android.apps.messaging", "com.textra", "com.jb.gosms", "com.calea.echo", "com.p1.chompsms", "com.handcent.app.nextsms"};
    double[] distanceFactors = new double[] {0.000621371192, 0.001};
    int[] precisions = new int[]{3, 5};
}
