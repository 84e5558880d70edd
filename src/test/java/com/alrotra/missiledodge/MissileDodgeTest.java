/*
 * Drives the whole game through Device: each test boots the app fresh, then taps, drags or writes
 * fields of the view and its missile, enemy and trail slots, and waits in real time while the
 * render thread and the main looper react. Stage, high score, score and stage-clear frames are
 * static, so startApp resets them before every boot. Checks that read or change several fields
 * together run inside synchronized (holder), where the render thread cannot draw a frame between
 * them. Teardown cancels the stage timer, destroys the activity and joins the render thread.
 */
package com.alrotra.missiledodge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.CountDownTimer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app runs as on a 540 x 960 phone (robolectric.properties), its render thread drawing into
 * the display stand-in. State changes made under the holder's lock keep the render thread out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MissileDodgeTest {
    ActivityController<MainActivity> main;
    MainSurfaceView view;
    Object holder;
    long startMillis;

    @Before
    public void startApp() {
        // These statics outlive each activity, so a value left by one test would carry into the
        // next boot.
        MainActivity.stage = 1;
        MainActivity.highScore = 0;
        MainSurfaceView.score = 0;
        MainSurfaceView.stageClearFrames = 0;
        // startMillis times the whole boot, which startShowsTheStartScreen bounds.
        long began = System.currentTimeMillis();
        main = Device.start();
        startMillis = System.currentTimeMillis() - began;
        view = Device.view();
        holder = view.getHolder();
    }

    @After
    public void leave() throws Exception {
        // The stage timer is static, so an uncancelled countdown could still raise stage after
        // this test ends.
        if (MainSurfaceView.timer != null) MainSurfaceView.timer.cancel();
        // pauseStopsLoopAndDestroyEndsIt destroys the activity itself, and a second destroy is
        // skipped.
        if (!main.get().isDestroyed()) main.pause().stop().destroy();
        // The join gives up after two seconds without failing if the thread is still alive.
        renderThread().join(2000);
    }

    Thread renderThread() throws Exception {
        // renderThread is a private field of the view, reached by reflection.
        Field thread = MainSurfaceView.class.getDeclaredField("renderThread");
        thread.setAccessible(true);
        return (Thread) thread.get(view);
    }

    static void waitUntil(BooleanSupplier condition) {
        // waited counts requested 10 ms steps, not measured time, so the limit is 500 polls.
        for (int waited = 0; !condition.getAsBoolean(); waited += 10) {
            assertTrue("timed out", waited < 5000);
            Device.pass(10);
        }
    }

    /**
     * A tap is DOWN then UP at one point with no MOVE between.
     */
    static void tap(float x, float y) {
        Device.touch(MotionEvent.ACTION_DOWN, x, y);
        Device.touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Starts a round and waits until the game has spawned missile slot 0 afresh. */
    void startRound() {
        // 270, 480 is the centre of the 540 x 960 screen, inside the start square.
        tap(270, 480);
        waitUntil(() -> !MainSurfaceView.missiles[0].inactive);
    }

    boolean startScreenShown() {
        // The colour is read from the front bitmap, the last posted frame.
        return Device.display().pixel(135, 480) == view.getResources().getColor(R.color.green);
    }

    boolean played(int sound) {
        // True if the sound was played at any point since the app started.
        return shadowOf(MainSurfaceView.soundPool).wasResourcePlayed(sound);
    }

    /** Puts missile slot 0 and, when size is above 0, enemy slot 0 at x, y as live objects. */
    void place(float x, float y, float size) {
        Missile missile = MainSurfaceView.missiles[0];
        missile.x = x;
        missile.y = y;
        missile.inactive = false;
        // Clearing explodeFrames keeps the slot from counting as a running explosion.
        missile.explodeFrames = 0;
        Enemy enemy = view.enemies[0];
        enemy.x = x;
        enemy.y = y;
        enemy.size = size;
        enemy.speedX = enemy.speedY = 0;
        // A size of 0 or less leaves the enemy inactive, so only the missile is live at x, y.
        enemy.inactive = size <= 0;
    }

    @Test
    public void startShowsTheStartScreen() {
        assertEquals(View.INVISIBLE, MainActivity.loadingView.getVisibility());
        // The loader waits ten seconds unless the intro has finished its part.
        assertTrue(startMillis < 5000);
        assertTrue(view.music.isPlaying());
        int frames = Device.display().frames();
        // The frame count rises on the start screen, before any round.
        Device.pass(200);
        assertTrue(Device.display().frames() > frames);
        assertFalse(view.playing);
        assertTrue(startScreenShown());
    }

    @Test
    public void tapOnStartSquareStartsRound() {
        // A tap in the corner falls outside the start square and starts nothing.
        tap(10, 10);
        assertFalse(view.playing);
        MainSurfaceView.score = 7;
        MainActivity.stage = 4;
        // Under the lock the render thread cannot move the ship or spawn a missile between the tap
        // and the checks; x = 1000 shows that the tap puts the ship back at 270.
        synchronized (holder) {
            view.segments[0].x = 1000;
            tap(270, 480);
            assertTrue(view.playing);
            assertEquals(0, MainSurfaceView.score);
            assertEquals(1, MainActivity.stage);
            assertEquals(270, view.segments[0].x, 0);
            assertTrue(MainSurfaceView.missiles[0].inactive);
        }
        Device.pass(100);
        // The time reads minutes, seconds and hundredths of the stage countdown: 100 ms after the
        // start it shows 00:09:xx.
        assertTrue(MainSurfaceView.time.startsWith("00:09:"));
    }

    @Test
    public void joystickSteersShip() {
        tap(270, 480);
        synchronized (holder) {
            Device.touch(MotionEvent.ACTION_DOWN, 100, 700);
            assertEquals(100, view.anchorX, 0);
            assertEquals(700, view.anchorY, 0);
            // A drag 300 px right is held 54 px from the anchor along the drag, at 154.
            Device.touch(MotionEvent.ACTION_MOVE, 400, 700);
            assertEquals(154, view.aimX, 1e-3);
            assertEquals(700, view.aimY, 1e-3);
        }
        float startX = view.segments[0].x;
        Device.pass(200);
        synchronized (holder) {
            assertEquals(0, view.segments[0].angle, 1e-9);
            assertTrue(view.segments[0].x > startX + 20);
            float x = view.segments[0].x;
            view.moveShip();
            // With the stick held, each moveShip moves the ship 540 * .008 = 4.32 px along angle
            // 0.
            assertEquals(540 * .008f, view.segments[0].x - x, 1e-3);
            Device.touch(MotionEvent.ACTION_UP, 400, 700);
            // Releasing puts the anchor back at 270, 816, and the ship keeps its angle at the
            // slower 540 * .003 = 1.62 px per move.
            assertEquals(270, view.anchorX, 0);
            assertEquals(816, view.anchorY, 1e-3);
            x = view.segments[0].x;
            view.moveShip();
            assertEquals(0, view.segments[0].angle, 1e-9);
            assertEquals(540 * .003f, view.segments[0].x - x, 1e-3);
        }
    }

    @Test
    public void missilesHomeInAndEnemiesDriftUntilFarAway() {
        // No tap here: missiles and enemies also move on the start screen.
        Device.pass(300);
        synchronized (holder) {
            TrailSegment ship = view.segments[0];
            Missile missile = MainSurfaceView.missiles[0];
            assertFalse(missile.inactive);
            float distance = view.distance(missile.x, missile.y, ship.x, ship.y);
            view.moveMissiles();
            assertTrue(view.distance(missile.x, missile.y, ship.x, ship.y) < distance);
            // A missile 1000 px from the ship is dropped.
            missile.x = ship.x + 1000;
            view.moveMissiles();
            assertTrue(missile.inactive);

            Enemy enemy = null;
            for (Enemy e : view.enemies) if (!e.inactive) enemy = e;
            float x = enemy.x;
            view.moveEnemies();
            // An enemy drifts .54 px sideways per move, left or right as movingLeft says.
            assertEquals(enemy.movingLeft ? -.54f : .54f, enemy.x - x, 1e-3);
            enemy.y = ship.y - 1000;
            view.moveEnemies();
            assertTrue(enemy.inactive);
        }
    }

    @Test
    public void missileHittingEnemyScores() {
        startRound();
        synchronized (holder) {
            // Missile and enemy sit at one point 150 px up and left of the ship, so they overlap
            // at once.
            place(view.segments[0].x - 150, view.segments[0].y - 150, 50);
        }
        waitUntil(() -> MainSurfaceView.score > 0);
        synchronized (holder) {
            assertEquals(1, MainSurfaceView.score);
            assertEquals(1, MainActivity.highScore);
            // At stage 1 a hit is worth 1 * 1 = 1 point.
            assertEquals(1, MainSurfaceView.missiles[0].points);
            assertTrue(MainSurfaceView.missiles[0].inactive);
            assertTrue(played(R.raw.missile));
        }
        // Below 90 shows the explosion countdown has begun.
        waitUntil(() -> MainSurfaceView.missiles[0].explodeFrames < 90);
        // An explosion left off screen still ends, which frees its slot for spawnMissile.
        synchronized (holder) {
            MainSurfaceView.missiles[0].x += 1000;
        }
        waitUntil(() -> MainSurfaceView.missiles[0].explodeFrames == 0);
    }

    @Test
    public void stageTimerRaisesStage() {
        tap(270, 480);
        // idleFor runs the whole ten-second countdown on the main looper at once, faster than the
        // render thread can count stageClearFrames down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(2, MainActivity.stage);
        assertTrue(MainSurfaceView.stageClearFrames > 90);
        assertTrue(played(R.raw.stage_clear));
        // The countdown has restarted, so the time shows 00:09 or 00:10.
        assertTrue(MainSurfaceView.time.startsWith("00:09:") || MainSurfaceView.time.startsWith("00:10:"));
        waitUntil(() -> MainSurfaceView.stageClearFrames < 90);
    }

    @Test
    public void shipHitByMissileEndsRound() {
        startRound();
        synchronized (holder) {
            // Size 0 leaves only the missile, placed on the ship.
            place(view.segments[0].x, view.segments[0].y, 0);
        }
        waitUntil(() -> !view.playing);
        assertTrue(played(R.raw.explosion));
        // The first loss shows one ad.
        waitUntil(() -> ShadowLog.getLogsForTag(AdManager.TAG).size() == 1);
        // A full countdown after the loss leaves stage at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(1, MainActivity.stage);
        waitUntil(this::startScreenShown);
    }

    @Test
    public void pauseStopsLoopAndDestroyEndsIt() throws Exception {
        main.pause();
        // 50 ms lets a frame already under way finish before counting.
        Device.pass(50);
        int frames = Device.display().frames();
        float missileX = MainSurfaceView.missiles[0].x;
        Device.pass(200);
        assertEquals(frames, Device.display().frames());
        assertEquals(missileX, MainSurfaceView.missiles[0].x, 0);
        main.resume();
        waitUntil(() -> Device.display().frames() > frames);
        main.pause().stop().destroy();
        renderThread().join(2000);
        assertFalse(renderThread().isAlive());
    }

    @Test
    public void startSquareIsHalfOpenAndCirclesMustOverlap() {
        synchronized (holder) {
            // The start square spans 135 to 405 and 345 to 615: the right and bottom edges miss,
            // the left-top corner hits.
            tap(405, 480);
            assertFalse(view.playing);
            tap(270, 615);
            assertFalse(view.playing);
            tap(135, 345);
            assertTrue(view.playing);
        }
        assertFalse(view.pointInRect(10, 0, 0, 10, 5, 5));
        // Circles exactly touching, two radius-1 circles 2 apart, do not overlap; 1.99 apart they
        // do.
        assertFalse(view.circlesOverlap(1, 0, 0, 1, 2, 0));
        assertTrue(view.circlesOverlap(1, 0, 0, 1, 1.99f, 0));
    }

    @Test
    public void joystickFollowsFingerInsideRimWithDeadZone() {
        tap(270, 480);
        synchronized (holder) {
            Device.touch(MotionEvent.ACTION_DOWN, 100, 700);
            // A drag of 30, 40 is 50 px from the anchor, inside the rim, so the aim follows the
            // finger.
            Device.touch(MotionEvent.ACTION_MOVE, 130, 740);
            assertEquals(130, view.aimX, 0);
            assertEquals(740, view.aimY, 0);
            view.segments[0].angle = 1;
            // At 5 px from the anchor the ship keeps its angle; at 6 px it steers to 0.
            Device.touch(MotionEvent.ACTION_MOVE, 105, 700);
            view.moveShip();
            assertEquals(1, view.segments[0].angle, 0);
            Device.touch(MotionEvent.ACTION_MOVE, 106, 700);
            view.moveShip();
            assertEquals(0, view.segments[0].angle, 1e-9);
        }
    }

    @Test
    public void timerFormatsTimeAndSkipsStageWhilePaused() {
        // 75230 ms formats as 01:15:23, minutes, seconds and hundredths.
        MainSurfaceView.startTimer(75230);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("01:15:23", MainSurfaceView.time);
        main.pause();
        CountDownTimer first = MainSurfaceView.timer;
        // A countdown that ends while paused leaves stage at 1, plays no sound and is replaced by
        // a new timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(75230));
        assertEquals(1, MainActivity.stage);
        assertNotSame(first, MainSurfaceView.timer);
        assertFalse(played(R.raw.stage_clear));
    }

    @Test
    public void adShowsOnFirstLossThenEveryFifth() {
        // One ad on the first loss and the next on the sixth, then every fifth.
        int[] expected = {1, 1, 1, 1, 1, 2};
        for (int loss = 0; loss < expected.length; loss++) {
            startRound();
            synchronized (holder) {
                // Odd losses come from an enemy, even ones from a missile.
                float x = view.segments[0].x, y = view.segments[0].y;
                place(x, y, loss % 2 == 0 ? 0 : 100);
                // On odd losses the missile is made inactive, so the size-100 enemy on the ship
                // ends the round.
                MainSurfaceView.missiles[0].inactive = loss % 2 == 1;
            }
            waitUntil(() -> !view.playing);
            // 20 ms lets the ad log land before counting.
            Device.pass(20);
            assertEquals(expected[loss], ShadowLog.getLogsForTag(AdManager.TAG).size());
        }
    }

    @Test
    public void hitScoresStageSquaredOnlyWhilePlaying() {
        MainActivity.highScore = 100;
        startRound();
        synchronized (holder) {
            MainActivity.stage = 3;
            MainSurfaceView.missiles[1].inactive = MainSurfaceView.missiles[2].inactive = true;
            view.initEnemies();
            place(view.segments[0].x - 150, view.segments[0].y - 150, 50);
            view.checkMissileHits();
            // At stage 3 a hit scores 3 * 3 = 9, which does not beat the high score of 100.
            assertEquals(9, MainSurfaceView.missiles[0].points);
            assertEquals(9, MainSurfaceView.score);
            assertEquals(100, MainActivity.highScore);

            view.playing = false;
            MainSurfaceView.missiles[0].explodeFrames = 0;
            place(MainSurfaceView.missiles[0].x, MainSurfaceView.missiles[0].y, 50);
            // With playing off a hit still frees the missile, but starts no explosion and adds no
            // score.
            view.checkMissileHits();
            assertTrue(MainSurfaceView.missiles[0].inactive);
            assertEquals(0, MainSurfaceView.missiles[0].explodeFrames);
            assertEquals(9, MainSurfaceView.score);
        }
    }

    @Test
    public void liveMissilesAreTheFirstStageSlotsUpTo100() {
        synchronized (holder) {
            view.initMissiles();
            for (Missile missile : MainSurfaceView.missiles) {
                missile.x = view.segments[0].x + 100;
                missile.y = view.segments[0].y;
                missile.speedX = missile.speedY = 1;
                missile.inactive = false;
            }
            MainActivity.stage = 2;
            // At stage 2 only slots 0 and 1 move, so slot 2 keeps its x.
            view.moveMissiles();
            assertNotEquals(view.segments[0].x + 100, MainSurfaceView.missiles[1].x, 0);
            assertEquals(view.segments[0].x + 100, MainSurfaceView.missiles[2].x, 0);
            MainActivity.stage = 150;
            // Stage 150 is more than the 100 slots, and the last slot, 99, still moves.
            view.moveMissiles();
            assertNotEquals(view.segments[0].x + 100, MainSurfaceView.missiles[99].x, 0);
        }
    }
}
