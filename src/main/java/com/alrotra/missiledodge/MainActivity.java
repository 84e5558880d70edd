package com.alrotra.missiledodge;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Shows MainSurfaceView under a loading view, and tells the render loop when to pause and end.
 */
public class MainActivity extends Activity {
    // The view reads stage as the number of live missiles, so it starts at 1.
    static int stage = 1;
    static int highScore = 0;
    static boolean running = false;
    static View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // running is set before the view is inflated, since its loader checks it.
        running = true;
        setContentView(R.layout.activity_main);
        loadingView = findViewById(R.id.loadingView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainSurfaceView.paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainSurfaceView.paused = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        running = false;
    }
}
