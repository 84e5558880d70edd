package com.alrotra.missiledodge;

import android.util.Log;

/**
 * Stand-in for the ad service, which is not rebuilt here: show() only logs that an ad was shown.
 */
public class AdManager {
    static final String TAG = "AdManager";

    public void show() {
        Log.i(TAG, "ad shown");
    }
}
