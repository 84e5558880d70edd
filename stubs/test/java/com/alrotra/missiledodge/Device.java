package com.alrotra.missiledodge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device, for the tests and the launcher under Robolectric: it registers the
 * app's sounds with Robolectric's media player as the audio decoder would, opens the app from
 * IntroActivity, gives MainSurfaceView a display surface (Display below), delivers touches and
 * moves the main looper's clock along with real time.
 */
public class Device {
    static final int WAIT_STEP_MS = 10;
    /**
     * Robolectric's media player adds a second chain of playback events each time a looping
     * player wraps around, so the work grows without end; a day is longer than any run.
     */
    static final int SOUND_LENGTH_MS = 24 * 60 * 60 * 1000;

    /** Starts the app as the launcher icon does and waits until the game shows its first frame. */
    static ActivityController<MainActivity> start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_LENGTH_MS, 0));
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        Intent next = shadowOf(intro.get()).getNextStartedActivity();
        intro.pause();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        intro.stop().destroy();
        display().show();
        for (int waited = 0; (MainActivity.loadingView.getVisibility() == View.VISIBLE || display().frames() == 0) && waited < 12000; waited += WAIT_STEP_MS) {
            pass(WAIT_STEP_MS);
        }
        return main;
    }

    static MainSurfaceView view() {
        return (MainSurfaceView) ((ViewGroup) MainActivity.loadingView.getParent()).getChildAt(0);
    }

    static Display display() {
        return Shadow.extract(view());
    }

    /** Lets ms of real time pass, running what falls due on the main looper meanwhile. */
    static void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        while (last < end) {
            try {
                Thread.sleep(Math.min(WAIT_STEP_MS, end - last));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    static void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * The display: a surface that is always valid, with two bitmaps of the view's size: the game
     * draws into the back one, and posting a frame swaps them. Robolectric's own holder has no
     * surface to draw on.
     */
    @Implements(SurfaceView.class)
    public static class Display extends ShadowSurfaceView implements SurfaceHolder {
        final List<Callback> callbacks = new ArrayList<>();
        final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        Bitmap back, front;
        int frames;

        /** Creates the surface at the view's size and tells the callbacks, as the system does. */
        void show() {
            int width = realView.getWidth(), height = realView.getHeight();
            back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            front = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (Callback callback : callbacks) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        synchronized int pixel(int x, int y) {
            return front.getPixel(x, y);
        }

        synchronized void save(OutputStream out) {
            front.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        synchronized int frames() {
            return frames;
        }

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return this;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return new Canvas(back);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public Canvas lockHardwareCanvas() {
            return lockCanvas();
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            Bitmap shown = back;
            back = front;
            front = shown;
            frames++;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, front.getWidth(), front.getHeight());
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
