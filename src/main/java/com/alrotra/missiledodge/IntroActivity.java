package com.alrotra.missiledodge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

/**
 * The launcher: readies the shared typeface and the ad service, then opens MainActivity.
 * MainSurfaceView's background loader waits for loadState 3.
 */
public class IntroActivity extends Activity {
    static Typeface typeface;
    static AdManager adManager;
    static int loadState = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        typeface = Typeface.DEFAULT_BOLD;
        adManager = new AdManager();
        loadState = 3;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
