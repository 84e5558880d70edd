/*
 * A SurfaceView that runs a dodge game on its own render thread. Each frame it takes a lock on the
 * SurfaceHolder, then spawns objects from fixed pools, moves the ship trail, missiles and enemies,
 * and checks collisions. It then draws everything through a camera centred on the ship's head.
 * Touches on the UI thread either move an aim knob around an on-screen anchor or start a round
 * from the start button. A static CountDownTimer raises the stage every ten seconds, and the stage
 * limits how many missile slots take part. surfaceCreated starts the loader and the render thread
 * once, and frames are skipped until the loader's onPostExecute builds the paints and pools and
 * sets loaded.
 */
package com.alrotra.missiledodge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Random;

public class MainSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback, Runnable {
    /**
     * Besides giving access to the surface, the holder is the lock shared by the render loop and
     * the start-button handler in onTouchEvent.
     */
    private SurfaceHolder holder;
    float missileWidth, missileHeight;
    float shipWidth, shipHeight;
    /**
     * Static flag: while it is set, the render loop skips its frames and a finishing stage timer
     * does not advance the stage.
     */
    static boolean paused;
    /**
     * Static running total. A round start resets it to zero, and each missile destroyed by an
     * enemy adds stage squared to it.
     */
    static int score = 0;
    /**
     * Centre of the aim ring, in canvas units (view pixels divided by scale). It rests at (0.5
     * width, 0.85 height) and moves to the finger on ACTION_DOWN during play.
     */
    float anchorX;
    float anchorY;
    /**
     * Knob position, always kept within getAimRadius of the anchor. moveShip steers along the
     * direction from the anchor to this point.
     */
    float aimX, aimY;
    static Context context;
    public Bitmap background;
    Paint textPaint, aimLinePaint, enemyPaint, shipPaint, aimPaint, missileOutlinePaint, buttonPaint,particlePaint;
    MediaPlayer music;
    /**
     * True while a round runs. When false, the ship and aim are hidden, the start button and menu
     * text show, and collisions are not checked.
     */
    boolean playing = false;
    /**
     * Canvas size in canvas units, that is view size divided by scale. Nearly every size and speed
     * is a fraction of width.
     */
    int width, height;
    /**
     * Cycles 0 to 4 on each death, and an ad is requested only when it is 0. So ads come on the
     * 1st, 6th, 11th death and so on.
     */
    int adCounter = 0;
    int missileSound;
    int explosionSound;
    static int stageClearSound;
    /**
     * Number of frames left to show the stage-clear banner. drawHud counts it down by one each
     * frame.
     */
    static int stageClearFrames;
    /**
     * Divisor from view pixels to canvas units. It is 2 below API 26, where the surface buffer is
     * fixed at half size, and 1 otherwise.
     */
    int scale = 1;
    /**
     * Milliseconds left in the current stage as of the last timer tick. It stays -1 until the
     * first tick.
     */
    static long timeLeft = -1;
    /**
     * Countdown text as "mm:ss:cc", rebuilt on every timer tick and drawn by drawHud.
     */
    static String time;
    /**
     * Guards the one-time start of the loader and render thread, so a surface that is created
     * again does not start a second loop.
     */
    boolean needsInit = true;
    /**
     * Set last in onPostExecute. Until then run() skips frames, because the paints, pools and
     * background do not exist yet.
     */
    boolean loaded = false;
    Random random;
    /**
     * True while a finger drags during play. moveShip uses it to choose the fast speed.
     */
    boolean touching = false;
    /**
     * Index 0 is the ship's head, which collisions and the camera use. Indices 1 to 19 hold
     * earlier head positions and are drawn as the trail dots.
     */
    TrailSegment segments[] = new TrailSegment[20];
    /**
     * Pool of 100 slots. spawnMissile cycles over all of them, but moving, hit tests and drawing
     * only use the first min(stage, 100). At stage 3, for example, only slots 0 to 2 ever appear.
     */
    static Missile missiles[] = new Missile[100];
    static SoundPool soundPool;
    /**
     * Round-robin cursor that advances by one on every spawn attempt, whether or not the slot was
     * free. So each slot is tried once per 100 frames.
     */
    int missileIndex = 0;
    /**
     * Pool of six enemies, filled round-robin by spawnEnemy in the same way as the missiles.
     */
    Enemy enemies[] = new Enemy[6];
    int enemyIndex = 0;
    static CountDownTimer timer;
    private Thread renderThread;

    private final int maxFps = 60;
    /**
     * Integer division gives 16 ms per frame, a little over 60 fps.
     */
    private final long frameMillis = 1000L / maxFps;

    /**
     * A single builder shared by drawHud and drawMissiles. Both run on the render thread and clear
     * it before each string.
     */
    StringBuilder textBuilder = new StringBuilder(100);

    public MainSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Stored in a static field so the static timer code and BackgroundLoader can reach
        // resources and the activity.
        MainSurfaceView.context = context;
        setFocusable(true);

        // From API 26 frames go through lockHardwareCanvas at full size. Older versions draw into
        // a buffer fixed at half the view size, which is why scale is 2 there.
        if (Build.VERSION.SDK_INT >= 26) {
            scale = 1;
        } else {
            scale = 2;
        }
        random = new Random();
        // Starts the looping music and loads the effect sounds while the view is being built,
        // before any surface exists.
        initSounds();
        holder = getHolder();
        holder.addCallback(this);

    }

    /**
     * Creates and starts a static timer that ticks every 10 ms. Callers cancel any running timer
     * first so that only one drives the stage.
     */
    public static void startTimer(long length) {
        timer = new CountDownTimer(length, 10) {
            // Formats the remaining time. For example, 9876 ms gives minutes 9876 / 60000 = 0,
            // seconds 9876 % 60000 / 1000 = 9, and hundredths 9876 % 1000 / 10 = 87, so the text
            // is "00:09:87".
            public void onTick(long millisUntilFinished) {
                timeLeft = millisUntilFinished;
                String m = String.format("%02d", timeLeft / 60000L);
                String s = String.format("%02d", timeLeft % 60000L / 1000L);
                String ms = String.format("%02d", timeLeft % 1000L / 10L);

                time = m + ":" + s + ":" + ms;
            }

            // When a stage runs out, and the game is not paused, the stage rises by one, the
            // banner is shown for 100 frames and the clear sound plays. Then a new 10-second timer
            // starts, so stages keep following one another until a death or a new round cancels
            // the timer.
            public void onFinish() {
                if (!paused) {
                    MainActivity.stage++;
                    stageClearFrames = 100;
                    soundPool.play(stageClearSound, .5f, .5f, 0, 0, 1);
                }
                if (timer != null)timer.cancel();
                startTimer(10000);
            }
        }.start();
    }

    /**
     * Called under the holder lock after all movement and collision for the frame. segments must
     * already be initialised.
     */
    public void drawScene(Canvas canvas) {

        // Keeps drawing inside the width by height buffer.
        canvas.clipRect(0, 0, width, height, Region.Op.INTERSECT);
        // The camera origin is the head minus half the screen, so the head always lands at the
        // centre. For example, a head at (1000, 500) on a 540 by 960 canvas gives an origin of
        // (730, 20) and draws the head at (270, 480).
        float cameraCenterX = segments[0].x - ((float)width) / 2;
        float cameraCenterY = segments[0].y - ((float)height) / 2;

        // The draw order is the stacking order: background at the bottom, then world objects, then
        // the HUD and button on top. drawAim works in screen coordinates and needs no camera.
        drawBackground(canvas, cameraCenterX, cameraCenterY);
        if (playing)drawAim(canvas);
        drawEnemies(canvas, cameraCenterX, cameraCenterY);
        drawMissiles(canvas, cameraCenterX, cameraCenterY);
        if (playing) drawShip(canvas, cameraCenterX, cameraCenterY);
        drawHud(canvas);
        if (!playing) drawStartButton(canvas);
    }

    /**
     * Fills the slot under the cursor only when it is inactive. The side length is 2 to 6 times
     * 0.06 width; for a width of 540 that is 64.8 to 194.4.
     */
    public void spawnEnemy() {
        if (enemies[enemyIndex].inactive) {
            enemies[enemyIndex].size = (random.nextInt(5) + 2) * width * .06f;
            // 0 spawns above the screen moving down, 1 below moving up, 2 to the left moving
            // right, and 3 to the right moving left. An offset of 0.7 screen plus the size puts
            // the square beyond the half-screen edge.
            int direction = random.nextInt(4);
            switch (direction) {
                case 0:
                    enemies[enemyIndex].x = segments[0].x - width + random.nextInt((width * 2));
                    enemies[enemyIndex].y = segments[0].y - height * .7f - enemies[enemyIndex].size;
                    enemies[enemyIndex].movingLeft = random.nextBoolean();
                    enemies[enemyIndex].movingUp = false;
                    break;
                case 1:
                    enemies[enemyIndex].x = segments[0].x - width + random.nextInt((width * 2));
                    enemies[enemyIndex].y = segments[0].y + height * .7f + enemies[enemyIndex].size;
                    enemies[enemyIndex].movingLeft = random.nextBoolean();
                    enemies[enemyIndex].movingUp = true;
                    break;
                case 2:
                    enemies[enemyIndex].x = segments[0].x - width * .7f - enemies[enemyIndex].size;
                    enemies[enemyIndex].y = segments[0].y - height + random.nextInt((height * 2));
                    enemies[enemyIndex].movingLeft = false;
                    enemies[enemyIndex].movingUp = random.nextBoolean();
                    break;
                case 3:
                    enemies[enemyIndex].x = segments[0].x + width * .7f + enemies[enemyIndex].size;
                    enemies[enemyIndex].y = segments[0].y - height + random.nextInt((height * 2));
                    enemies[enemyIndex].movingLeft = true;
                    enemies[enemyIndex].movingUp = random.nextBoolean();
                    break;
            }
            // Both axes always move at 0.001 width per frame, so every enemy drifts diagonally.
            enemies[enemyIndex].speedX = width * 0.001f;
            enemies[enemyIndex].speedY = width * 0.001f;

            enemies[enemyIndex].rotation = 0;
            enemies[enemyIndex].spinReverse = random.nextBoolean();
            // Degrees added to or taken from the rotation each frame, from 1 to 3.
            enemies[enemyIndex].spinSpeed = random.nextInt(3) + 1;
            enemies[enemyIndex].inactive = false;
        }
        enemyIndex = (enemyIndex + 1) % (enemies.length);
    }

    public void spawnMissile() {
        // A slot is reused only after its explosion has finished. explodeFrames counts down in
        // drawMissiles, whether that missile is on screen or not.
        if (missiles[missileIndex].inactive && missiles[missileIndex].explodeFrames == 0) {
            // The missile is placed on a circle of radius height around the head, at a
            // whole-degree angle.
            double angle = Math.toRadians(random.nextInt(360));
            missiles[missileIndex].x = (float) (segments[0].x + height * Math.cos(angle));
            missiles[missileIndex].y = (float) (segments[0].y + height * Math.sin(angle));
            // X and Y speeds are drawn separately, each 3 to 7 times 0.0006 width per frame. With
            // a width of 540 that is about 0.97 to 2.27, so a missile may close faster along one
            // axis.
            missiles[missileIndex].speedX = (random.nextInt(5) + 3) * 0.0006f * width;
            missiles[missileIndex].speedY = (random.nextInt(5) + 3) * 0.0006f * width;
            missiles[missileIndex].heading = 0;
            missiles[missileIndex].inactive = false;
            missiles[missileIndex].points = 0;
            missiles[missileIndex].explodeFrames = 0;
            // Thirty per-particle distance factors in missileWidth to missileWidth + 9. The
            // explosion draws only the first 20.
            missiles[missileIndex].particleOffsets = new int[30];
            for (int i = 0; i < missiles[missileIndex].particleOffsets.length; i++) {
                missiles[missileIndex].particleOffsets[i] = random.nextInt(10) + (int) missileWidth;
            }
        }
        missileIndex = (missileIndex + 1) % (missiles.length);
    }

    /**
     * Runs only during play. An enemy overlapping the head sets its health to 0, and run() then
     * ends the round in the same frame.
     */
    void checkEnemyHits() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].inactive) continue;
            // The enemy square rotates, so it is treated as a circle. size / 1.7 lies between its
            // half-side (size / 2) and half-diagonal (about size / 1.41).
            float enemyRadius = enemies[i].size / 1.7f;
            if (circlesOverlap(enemyRadius, enemies[i].x, enemies[i].y,
                    shipWidth / 2, segments[0].x, segments[0].y)) {
                segments[0].health = 0;
                soundPool.play(explosionSound, 1, 1, 0, 0, 1);
            }
        }
    }

    /**
     * Only active missiles whose centre is on screen, among the first stage slots, can hit the
     * ship or an enemy.
     */
    void checkMissileHits() {
        float cameraCenterX = segments[0].x - ((float)width) / 2;
        float cameraCenterY = segments[0].y - ((float)height) / 2;
        int missileCap = MainActivity.stage < missiles.length ? MainActivity.stage : missiles.length;
        for (int i = 0; i < missileCap; i++) {
            if (pointInRect(0, 0, width, height, missiles[i].x - cameraCenterX,
                    missiles[i].y - cameraCenterY) && !missiles[i].inactive) {
                // The ship and missile radii are half their widths. With a width of 540 a hit
                // needs the centres closer than 8.1 + 4.05 = 12.15.
                if (circlesOverlap(shipWidth / 2, segments[0].x, segments[0].y,
                        missileWidth / 2, missiles[i].x, missiles[i].y) && playing) {
                    segments[0].health = 0;
                    soundPool.play(explosionSound, 1, 1, 0, 0, 1);
                }

                for (int j = 0; j < enemies.length; j++) {
                    if (enemies[j].inactive) continue;
                    // Against missiles the enemy radius is 0.6 size, a little larger than the
                    // 1/1.7 used against the ship.
                    float enemyRadius = (enemies[j].size * .6f);
                    if (circlesOverlap(enemyRadius, enemies[j].x, enemies[j].y,
                            missileWidth / 2, missiles[i].x, missiles[i].y)) {
                        if(playing) {
                            missiles[i].explodeFrames = 100;
                            // The score grows with the square of the stage: stage 1 gives 1, stage
                            // 3 gives 9. The high score follows it upward at once.
                            missiles[i].points = MainActivity.stage * MainActivity.stage;
                            score += missiles[i].points;
                            if (score > MainActivity.highScore) MainActivity.highScore = score;
                        }
                        // The missile stops at the first enemy it hits. Its explodeFrames keeps
                        // the slot from respawning until drawMissiles has counted the explosion
                        // down.
                        missiles[i].inactive = true;
                        soundPool.play(missileSound, 1, 1, 0, 0, 1);
                        break;
                    }
                }
            }
        }
    }

    // Tiles the background around the ship, adding the column on the side nearer to the ship
    void drawBackground(Canvas canvas, float cameraCenterX, float cameraCenterY) {
        // Tile column index rounded down. For example, x = -0.3 width truncates to 0, and the
        // negative correction makes it -1.
        int bgX = (int) (segments[0].x / width);
        if (segments[0].x < 0) bgX -= 1;
        // Rows also divide by width, because BackgroundLoader scales the bitmap to a width by
        // width square.
        int bgY = (int) (segments[0].y / width);
        if (segments[0].y < 0) bgY -= 1;
        boolean inLeftHalf = false;

        // inLeftHalf: the ship is in the left half of its tile, so the left neighbour column is
        // drawn instead of the right one. For negative x, x % width lies in (-width, 0], so x =
        // -0.7 * width, 0.3 in from the tile's left edge, also counts as the left half.
        if (segments[0].x >= 0) {
            if (segments[0].x % width < width / 2.0f) inLeftHalf = true;
        } else {
            if (segments[0].x % width < -width / 2.0f) inLeftHalf = true;
        }
        if (inLeftHalf) {
            // The bitmaps cover a 2 by 3 block of tiles: the head's column and one neighbour, each
            // across the rows above, at and below the head.
            canvas.drawBitmap(background, -cameraCenterX + width * (bgX - 1), -cameraCenterY + width * (bgY - 1), null);
            canvas.drawBitmap(background, -cameraCenterX + width * (bgX - 1), -cameraCenterY + width * bgY, null);
            canvas.drawBitmap(background, -cameraCenterX + width * (bgX - 1), -cameraCenterY + width * (bgY + 1), null);
        }
        canvas.drawBitmap(background, -cameraCenterX + width * bgX, -cameraCenterY + width * (bgY - 1), null);
        canvas.drawBitmap(background, -cameraCenterX + width * bgX, -cameraCenterY + width * bgY, null);
        canvas.drawBitmap(background, -cameraCenterX + width * bgX, -cameraCenterY + width * (bgY + 1), null);
        if (!inLeftHalf) {
            canvas.drawBitmap(background, -cameraCenterX + width * (bgX + 1), -cameraCenterY + width * (bgY - 1), null);
            canvas.drawBitmap(background, -cameraCenterX + width * (bgX + 1), -cameraCenterY + width * bgY, null);
            canvas.drawBitmap(background, -cameraCenterX + width * (bgX + 1), -cameraCenterY + width * (bgY + 1), null);
        }

    }

    /**
     * Each active enemy is drawn as a square outline, rotated about its own screen centre.
     */
    void drawEnemies(Canvas canvas, float cameraCenterX, float cameraCenterY) {

        enemyPaint.setStrokeWidth(width * .006f);
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].inactive) continue;

            // save and restore keep the rotation from spreading to the next enemy or to later
            // drawing.
            canvas.save();
            canvas.rotate(enemies[i].rotation, enemies[i].x - cameraCenterX, enemies[i].y - cameraCenterY);

            canvas.drawRect(enemies[i].x - cameraCenterX - enemies[i].size / 2,
                    enemies[i].y - cameraCenterY - enemies[i].size / 2,
                    enemies[i].x - cameraCenterX + enemies[i].size / 2,
                    enemies[i].y - cameraCenterY + enemies[i].size / 2,
                    enemyPaint);
            canvas.restore();
        }
    }

    void drawShip(Canvas canvas, float cameraCenterX, float cameraCenterY) {
        shipPaint.setStrokeWidth(width * .003f);
        // The trail is drawn from the oldest segment to segment 1 as tiny dots. The head is drawn
        // separately as the triangle.
        for (int i = segments.length - 1; i >= 1; i--) {
            float segX = segments[i].x - cameraCenterX;
            float segY = segments[i].y - cameraCenterY;
            shipPaint.setColor(getResources().getColor(R.color.cloud));
            canvas.drawCircle(segX, segY, width * .001f, shipPaint);

        }
        // The heading is turned into degrees in [0, 360). The extra 90 is needed because the
        // triangle is built pointing up (negative y) while angle 0 means +x. So angle 0 rotates it
        // 90 degrees to point right.
        double angle = segments[0].angle < 0 ? Math.toDegrees(segments[0].angle) + 360 : Math.toDegrees(segments[0].angle);
        canvas.save();
        canvas.rotate((float) (angle + 90), segments[0].x - cameraCenterX, segments[0].y - cameraCenterY);
        Path path = new Path();
        path.moveTo(segments[0].x - cameraCenterX, segments[0].y - cameraCenterY - shipHeight / 2);
        path.lineTo(segments[0].x - cameraCenterX - shipWidth / 2, segments[0].y - cameraCenterY + shipHeight / 2);
        path.lineTo(segments[0].x - cameraCenterX + shipWidth / 2, segments[0].y - cameraCenterY + shipHeight / 2);
        path.lineTo(segments[0].x - cameraCenterX, segments[0].y - cameraCenterY - shipHeight / 2);
        shipPaint.setColor(getResources().getColor(R.color.yellow));
        canvas.drawPath(path, shipPaint);
        canvas.restore();
    }

    /**
     * Drawn in screen space, not world space: a ring of aim radius at the anchor and a filled knob
     * of radius 0.04 width at the aim point.
     */
    void drawAim(Canvas canvas) {
        aimPaint.setColor(getResources().getColor(R.color.blue));
        aimPaint.setStrokeWidth(width * .02f);
        aimPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(getAnchorX(), getAnchorY(), getAimRadius(), aimPaint);
        aimPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(aimX, aimY, width * .04f, aimPaint);
    }

    /**
     * The first pass draws active missiles, with a red line to the head during play. The second
     * pass draws explosions and counts them down.
     */
    void drawMissiles(Canvas canvas, float cameraCenterX, float cameraCenterY) {
        missileOutlinePaint.setStrokeWidth(width * .003f);
        aimLinePaint.setStrokeWidth(width * .002f);
        int missileCap = MainActivity.stage < missiles.length ? MainActivity.stage : missiles.length;
        for (int i = 0; i < missileCap; i++) {

            if (!missiles[i].inactive) {

                // The heading is set by moveMissiles from the last step, so the nose follows the
                // real movement even when speedX and speedY differ.
                double angle = missiles[i].heading < 0 ? Math.toDegrees(missiles[i].heading) + 360 : Math.toDegrees(missiles[i].heading);
                float posX = missiles[i].x - cameraCenterX;
                float posY = missiles[i].y - cameraCenterY;
                if(playing)canvas.drawLine(posX, posY, segments[0].x - cameraCenterX, segments[0].y - cameraCenterY,
                        aimLinePaint);
                canvas.save();
                canvas.rotate((float) (angle + 90), posX, posY);

                Path path = new Path();
                path.moveTo(posX, posY - missileHeight / 2);
                path.lineTo(posX - missileWidth / 2, posY + missileHeight / 2);
                path.lineTo(posX + missileWidth / 2, posY + missileHeight / 2);
                path.lineTo(posX, posY - missileHeight / 2);

                canvas.drawPath(path, missileOutlinePaint);
                canvas.restore();
            }
        }
        for (int i = 0; i < missileCap; i++) {
            // Off screen an explosion is not drawn but still counts down, so its slot is freed.
            if (!pointInRect(0, 0, width, height, missiles[i].x - cameraCenterX, missiles[i].y - cameraCenterY)) {
                if (missiles[i].explodeFrames > 0) missiles[i].explodeFrames--;
                continue;
            }
            if (missiles[i].inactive && missiles[i].explodeFrames > 0) {

                // Explosion particles spread outward as explodeFrames counts down
                for (int j = 0; j < 20; j++) {
                    if (j % 2 == 0) {
                        particlePaint.setColor(getResources().getColor(R.color.red));
                    } else {
                        particlePaint.setColor(getResources().getColor(R.color.white));
                    }
                    double angle = Math.toRadians(j * 18);
                    float posX = (float) (missiles[i].x + width * .0001f * missiles[i].particleOffsets[j] *
                            (100 - missiles[i].explodeFrames) * Math.cos(angle));
                    float posY = (float) (missiles[i].y + width * .0001f * missiles[i].particleOffsets[j] *
                            (100 - missiles[i].explodeFrames) * Math.sin(angle));

                    canvas.drawRect(posX - cameraCenterX, posY - cameraCenterY,
                            posX - cameraCenterX + width * .006f, posY - cameraCenterY + width * .006f, particlePaint);

                }

                textPaint.setColor(getResources().getColor(R.color.yellow));
                // The dimension is an int, so dividing by scale truncates before the 0.6 factor. A
                // size of 45 at scale 2 gives 22 × 0.6 = 13.2.
                textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) / scale * 0.6f);
                textPaint.setTextAlign(Paint.Align.CENTER);
                // textBuilder is one builder reused for each string and cleared before every use.
                textBuilder.setLength(0);
                textBuilder.append("+").append(missiles[i].points);
                canvas.drawText(textBuilder.toString(), missiles[i].x - cameraCenterX, missiles[i].y - cameraCenterY, textPaint);

                // The explosion countdown lives in drawing, one step a frame.
                missiles[i].explodeFrames--;
            }
        }
    }

    /**
     * Draws a fixed green square with a half-side of 0.25 width at the centre. This is the exact
     * area onTouchEvent tests. A white inner square jitters by 0 to 6 units per edge each frame,
     * and a green triangle sits inside it.
     */
    void drawStartButton(Canvas canvas) {

        buttonPaint.setStrokeWidth(width * .006f);
        buttonPaint.setStyle(Paint.Style.STROKE);

        buttonPaint.setColor(getResources().getColor(R.color.green));
        canvas.drawRect(width * 0.5f - width * 0.25f, height * 0.5f - width * 0.25f,
                width * 0.5f + width * 0.25f, height * 0.5f + width * 0.25f, buttonPaint);

        buttonPaint.setColor(getResources().getColor(R.color.white));
        canvas.drawRect(width * 0.5f - width * 0.2f - random.nextInt(7), height * 0.5f - width * 0.2f - random.nextInt(7),
                width * 0.5f + width * 0.2f + random.nextInt(7), height * 0.5f + width * 0.2f + random.nextInt(7), buttonPaint);

        Path path = new Path();

        path.moveTo(width * 0.5f - width * 0.1f, height * 0.5f - width * 0.1f);
        path.lineTo(width * 0.5f + width * 0.1f, height * 0.5f);
        path.lineTo(width * 0.5f - width * 0.1f, height * 0.5f + width * 0.1f);
        path.lineTo(width * 0.5f - width * 0.1f, height * 0.5f - width * 0.1f);
        buttonPaint.setStyle(Paint.Style.FILL);
        buttonPaint.setColor(getResources().getColor(R.color.green));
        canvas.drawPath(path, buttonPaint);
    }

    /**
     * Text positions are multiples of the font dimension divided by scale, so the layout follows
     * the half-size buffer on older devices.
     */
    void drawHud(Canvas canvas) {

        textPaint.setTextAlign(Paint.Align.CENTER);
        // stageClearFrames is set by the stage timer, and the banner shows while it is
        // above zero.
        if (stageClearFrames > 0){
            textPaint.setColor(getResources().getColor(R.color.green));
            textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) / scale);
            textBuilder.setLength(0);
            textBuilder.append(context.getString(R.string.stage_clear));
            canvas.drawText(textBuilder.toString(), width / 2.0f, height / 2.0f, textPaint);
            stageClearFrames--;
        }

        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) / scale);

        // Out of play it shows the high score and the two instruction lines near the bottom.
        // During play it shows the stage, the score and the countdown.
        if (!playing) {
            textPaint.setColor(getResources().getColor(R.color.yellow));
            textBuilder.setLength(0);
            textBuilder.append(context.getString(R.string.high_score)).append(" ").append(MainActivity.highScore);
            canvas.drawText(textBuilder.toString(), width / 2.0f, getResources().getDimensionPixelSize(R.dimen.myFontSize) / scale * 6.0f, textPaint);

            textPaint.setColor(getResources().getColor(R.color.white));
            textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) *.8f / scale);
            textBuilder.setLength(0);
            textBuilder.append(context.getString(R.string.how_to));
            canvas.drawText(textBuilder.toString(), width / 2.0f, height - getResources().getDimensionPixelSize(R.dimen.myFontSize) / scale * 6.5f, textPaint);
            textBuilder.setLength(0);
            textBuilder.append(context.getString(R.string.how_to_detail));
            canvas.drawText(textBuilder.toString(), width / 2.0f, height - getResources().getDimensionPixelSize(R.dimen.myFontSize) / scale * 4.5f, textPaint);
        } else {
            textPaint.setColor(getResources().getColor(R.color.white));
            textBuilder.setLength(0);
            textBuilder.append(context.getString(R.string.stage)).append(" ").append(MainActivity.stage);
            canvas.drawText(textBuilder.toString(), width / 2.0f, getResources().getDimensionPixelSize(R.dimen.myFontSize)*1.5f / scale, textPaint);

            textPaint.setColor(getResources().getColor(R.color.yellow));
            textBuilder.setLength(0);
            textBuilder.append(score);
            canvas.drawText(textBuilder.toString(), width / 2.0f, getResources().getDimensionPixelSize(R.dimen.myFontSize) / scale * 3.0f, textPaint);

            textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5f / scale);
            textPaint.setColor(getResources().getColor(R.color.white));
            textBuilder.setLength(0);
            textBuilder.append(time);
            canvas.drawText(textBuilder.toString(), (float)width/2, (float)height/2
                    - getResources().getDimensionPixelSize(R.dimen.myFontSize) / scale * 5.0f, textPaint);
        }
    }


    float distance(float x1, float y1, float x2, float y2) {
        // Plain Euclidean distance, used for both the aim clamp and the circle tests.
        return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    float getAnchorX() {
        return anchorX;
    }

    float getAnchorY() {
        return anchorY;
    }

    float getAimRadius() {
        // The knob may move at most 0.1 width from the anchor; for a width of 540 that is 54.
        return width * 0.1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch coordinates are divided by scale so they match canvas units.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (playing) {
                    // During play the anchor moves to wherever the finger lands, so the stick is
                    // centred on each new touch.
                    anchorX = event.getX() / scale;
                    anchorY = event.getY() / scale;
                    aimX = anchorX;
                    aimY = anchorY;
                    touching = true;
                } else {
                    // Out of play, only a press inside the green outer square starts a round.
                    if (pointInRect(width * 0.5f - width * 0.25f, height * 0.5f - width * 0.25f,
                            width * 0.5f + width * 0.25f, height * 0.5f + width * 0.25f,
                            event.getX() / scale, event.getY() / scale)) {
                        // The render thread waits on the holder until the round is laid out.
                        synchronized (holder) {
                            playing = true;
                            score = 0;
                            MainActivity.stage = 1;
                            if(timer != null) timer.cancel();
                            startTimer(10000);
                            // New ship, missile and enemy objects replace the old ones, so nothing
                            // from the last round carries over.
                            initShip();
                            initMissiles();
                            initEnemies();
                        }

                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (playing) {
                    touching = true;
                    // The knob follows the finger inside the ring and is pinned to the rim outside
                    // it. For example, with the anchor at (270, 816), radius 54 and the finger at
                    // (370, 816), the angle is 0 and the knob goes to (324, 816).
                    if (distance(getAnchorX(), getAnchorY(), event.getX() / scale, event.getY() / scale) <= getAimRadius()) {
                        aimX = event.getX() / scale;
                        aimY = event.getY() / scale;
                    } else {
                        double angle = Math.atan2(event.getY() / scale - getAnchorY(), event.getX() / scale - getAnchorX());
                        aimX = (float) (getAnchorX() + getAimRadius() * Math.cos(angle));
                        aimY = (float) (getAnchorY() + getAimRadius() * Math.sin(angle));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (playing) {
                    touching = false;
                    // The lift angle is measured from the old anchor, before the anchor moves back
                    // to its rest spot.
                    double angle = Math.atan2(event.getY() / scale - getAnchorY(), event.getX() / scale - getAnchorX());
                    anchorX = width * 0.5f;
                    anchorY = height * 0.85f;
                    // The knob is placed only 0.1 units from the anchor in the last direction.
                    // That is below moveShip's 0.01 width threshold, so the ship keeps its heading
                    // at the slow speed.
                    aimX = (float) (getAnchorX() + 0.1f * Math.cos(angle));
                    aimY = (float) (getAnchorY() + 0.1f * Math.sin(angle));
                    touching = false;
                }
                break;
        }

        // Returning true takes the whole gesture, so MOVE and UP events keep arriving after DOWN.
        return true;
    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Repeats the sizing done in surfaceCreated and surfaceChanged. The ship is 0.03 width
        // wide and twice as tall, and a missile is half the ship in each dimension. For a width of
        // 540 that is 16.2 by 32.4 and 8.1 by 16.2.
        width = getWidth() / scale;
        height = getHeight() / scale;
        if (Build.VERSION.SDK_INT < 26) {
            holder.setFixedSize(width, height);
        }
        shipWidth = width * .03f;
        shipHeight = shipWidth * 2;

        missileWidth = shipWidth / 2;
        missileHeight = shipHeight / 2;
        anchorX = width * .5f;
        anchorY = height * .85f;
        aimX = getAnchorX();
        aimY = getAnchorY();
    }

    public void initEnemies() {
        // Each call builds new Enemy objects, all inactive, ready for spawnEnemy.
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Enemy();
            enemies[i].inactive = true;
        }
    }

    public void initShip() {
        // All segments start stacked at the canvas centre with angle 0 and health 1, so the trail
        // grows out from one point.
        for (int i = 0; i < segments.length; i++) {
            segments[i] = new TrailSegment();
            segments[i].x = ((float)width) / 2;
            segments[i].y = ((float)height) / 2;
            segments[i].angle = 0;
            segments[i].health = 1;
        }
    }

    public void initMissiles() {
        // All 100 slots get new inactive Missile objects. explodeFrames begins at whatever Missile
        // starts it at, and spawnMissile needs it to be 0.
        for (int i = 0; i < missiles.length; i++) {
            missiles[i] = new Missile();
            missiles[i].inactive = true;
        }
    }

    @Override
    public void run() {
        // The loop lasts as long as MainActivity.running stays true.
        while(MainActivity.running) {
            long startTime = System.currentTimeMillis();
            Canvas canvas = null;
            try {
                // continue inside try still runs the finally block, so the idle loop sleeps a
                // frame instead of spinning.
                if (!loaded || paused) continue;
                if (holder.getSurface().isValid()) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        canvas = holder.lockHardwareCanvas();
                    } else {
                        canvas = holder.lockCanvas();
                    }
                    // All state changes and drawing happen under the holder lock, so a round start
                    // from onTouchEvent cannot swap the pools mid-frame.
                    synchronized (holder) {
                        spawnMissile();
                        spawnEnemy();
                        if (playing) moveShip();
                        moveMissiles();
                        moveEnemies();
                        if (playing) {
                            checkMissileHits();
                            checkEnemyHits();
                            // On death the stage timer stops and play ends. The ad is shown on the
                            // UI thread because the render thread cannot touch views.
                            if (segments[0].health <= 0) {
                                if (timer != null) timer.cancel();
                                playing = false;

                                if (adCounter == 0 && IntroActivity.adManager != null) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            IntroActivity.adManager.show();
                                        }
                                    });

                                }
                                adCounter = (adCounter + 1) % 5;
                            }
                        }
                        if(canvas != null)drawScene(canvas);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            } finally {
                // A canvas is posted only if one was taken and the surface still exists.
                if (canvas != null && holder.getSurface().isValid()) {
                    holder.unlockCanvasAndPost(canvas);
                }
                // calculate how long to sleep
                long timeUsed = System.currentTimeMillis() - startTime;
                try {
                    // For example, a frame that took 5 ms sleeps 11 ms to stay on the 16 ms
                    // cadence. One that used 16 ms or more sleeps only 1 ms.
                    if (timeUsed >= frameMillis) {
                        // frame took the whole budget, only yield briefly
                        Thread.sleep(1);
                    } else {
                        Thread.sleep(frameMillis - timeUsed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Called from onPostExecute before loaded is set, so every paint exists before the first frame
     * draws. Stroke widths are set later at draw time from width.
     */
    void initPaints() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);

        textPaint.setColor(getResources().getColor(R.color.white));
        textPaint.setTypeface(IntroActivity.typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) / scale);

        enemyPaint = new Paint();
        enemyPaint.setAntiAlias(true);

        enemyPaint.setStyle(Paint.Style.STROKE);
        enemyPaint.setColor(getResources().getColor(R.color.cyan));

        shipPaint = new Paint();
        shipPaint.setAntiAlias(true);

        shipPaint.setStyle(Paint.Style.STROKE);
        shipPaint.setColor(getResources().getColor(R.color.yellow));

        missileOutlinePaint = new Paint();
        missileOutlinePaint.setAntiAlias(true);

        missileOutlinePaint.setStyle(Paint.Style.STROKE);
        missileOutlinePaint.setColor(getResources().getColor(R.color.purple));

        aimLinePaint = new Paint();
        aimLinePaint.setAntiAlias(true);

        aimLinePaint.setColor(getResources().getColor(R.color.red));
        // An alpha of 100 out of 255 makes the missile-to-ship lines faint.
        aimLinePaint.setAlpha(100);
        particlePaint = new Paint();
        particlePaint.setAntiAlias(true);
        aimPaint = new Paint();
        aimPaint.setAntiAlias(true);
        buttonPaint = new Paint();
        buttonPaint.setAntiAlias(true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder,
                               int format, int width, int height) {
        // The passed sizes are only used to skip a zero-size surface. The dimensions are taken
        // again from the view and divided by scale, as in surfaceCreated.
        if (width > 0 && height > 0) {
            this.width = getWidth() / scale;
            this.height = getHeight() / scale;
            if (Build.VERSION.SDK_INT < 26) {
                holder.setFixedSize(this.width, this.height);
            }
            shipWidth = this.width * .03f;
            shipHeight = shipWidth * 2;

            missileWidth = shipWidth / 2;
            missileHeight = shipHeight / 2;
            this.anchorX = this.width * .5f;
            this.anchorY = this.height * .85f;
            this.aimX = getAnchorX();
            this.aimY = getAnchorY();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        width = getWidth() / scale;
        height = getHeight() / scale;
        if (Build.VERSION.SDK_INT < 26) {
            holder.setFixedSize(width, height);
        }
        shipWidth = width * .03f;
        shipHeight = shipWidth * 2;

        missileWidth = shipWidth / 2;
        missileHeight = shipHeight / 2;
        anchorX = width * .5f;
        anchorY = height * .85f;
        aimX = getAnchorX();
        aimY = getAnchorY();

        // Only the first creation starts the background loader and render thread. width is set
        // just above, and the loader needs it to size the bitmap.
        if (needsInit) {
            new BackgroundLoader().execute();

            renderThread = new Thread(this);
            renderThread.start();
            needsInit = false;
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    boolean circlesOverlap(float radius1, float x1, float y1,
                           float radius2, float x2, float y2) {
        // The test is strict, so circles that only touch do not overlap. Radii 8.1 and 4.05 with
        // centres exactly 12.15 apart count as a miss.
        return distance(x1, y1, x2, y2) < radius1 + radius2;
    }


    public boolean pointInRect(float left, float top, float right, float bottom, float x, float y) {
        // Left and top edges are included and right and bottom are not. A rectangle with no width
        // or height contains no point.
        return left < right && top < bottom && x >= left && x < right && y >= top && y < bottom;
    }

    void initSounds(){
        // The music loops at a tenth of full volume from the moment the view is built.
        music = MediaPlayer.create(context, R.raw.industrial_matter_152);
        music.setVolume(.1f, .1f);
        music.setLooping(true);
        music.start();

        // Up to 10 effects can play at once. The load calls return the IDs later passed to play.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        missileSound = soundPool.load(context, R.raw.missile, 1);
        explosionSound = soundPool.load(context, R.raw.explosion, 1);
        stageClearSound = soundPool.load(context, R.raw.stage_clear, 1);
        }

    /**
     * Every pool entry moves by its speeds on each axis and spins by spinSpeed. The rotation is
     * kept to (-360, 360) by the remainder.
     */
    public void moveEnemies(){
        for(int i = 0; i < enemies.length; i++){
            enemies[i].x = enemies[i].movingLeft ? enemies[i].x - enemies[i].speedX : enemies[i].x + enemies[i].speedX;
            enemies[i].y = enemies[i].movingUp ? enemies[i].y - enemies[i].speedY : enemies[i].y + enemies[i].speedY;
            enemies[i].rotation = enemies[i].spinReverse?
                    (enemies[i].rotation - enemies[i].spinSpeed) % 360 : (enemies[i].rotation + enemies[i].spinSpeed) % 360;
            // An enemy more than a full width or height from the head, on either axis, goes back
            // to the pool.
            if(enemies[i].x < segments[0].x - width || enemies[i].x > segments[0].x + width ||
            enemies[i].y < segments[0].y - height || enemies[i].y > segments[0].y + height)
                enemies[i].inactive = true;
        }
    }

    public void moveShip() {
        // Each segment copies its predecessor, going from the tail forward so that no value is
        // overwritten before it has been copied.
        for (int i = segments.length - 1; i >= 1; i--) {
            segments[i].x = segments[i - 1].x;
            segments[i].y = segments[i - 1].y;
            segments[i].angle = segments[i - 1].angle;
        }
        // The heading changes only when the knob is at least 0.01 width from the anchor; otherwise
        // the old heading is kept.
        if (distance(getAnchorX(), getAnchorY(), aimX, aimY) >= width * .01f) {
            segments[0].angle = Math.atan2(aimY - getAnchorY(), aimX - getAnchorX());
        }
        // Per-frame speed: for a width of 540, 4.32 while dragging and 1.62 otherwise.
        float speed = touching ? width * .008f : width * .003f;
        segments[0].x = (float) (segments[1].x + speed * Math.cos(segments[0].angle));
        segments[0].y = (float) (segments[1].y + speed * Math.sin(segments[0].angle));
        // Shift the trail back so the head stays relative to the camera
        for (int i = 1; i < segments.length; i++) {
            segments[i].x -= (float) (speed * Math.cos(segments[0].angle));
            segments[i].y -= (float) (speed * Math.sin(segments[0].angle));
        }
    }

    public void moveMissiles() {
        // Only the first stage slots move. An exploding missile stays where it blew up.
        int missileCap = MainActivity.stage < missiles.length ? MainActivity.stage : missiles.length;
        for (int i = 0; i < missileCap; i++) {
            if (missiles[i].explodeFrames > 0) continue;
            float lastX = missiles[i].x;
            float lastY = missiles[i].y;
            // Each frame the missile turns toward the head's current position, using separate X
            // and Y speeds along that bearing.
            double angleToShip = Math.atan2(segments[0].y - missiles[i].y, segments[0].x - missiles[i].x);
            missiles[i].x += (missiles[i].speedX * Math.cos(angleToShip));
            missiles[i].y += (missiles[i].speedY * Math.sin(angleToShip));
            missiles[i].heading = Math.atan2(missiles[i].y - lastY, missiles[i].x - lastX);
            // A missile that falls more than height away from the head becomes inactive, but its
            // slot is freed for respawn.
            if(distance(missiles[i].x, missiles[i].y, segments[0].x, segments[0].y) > height)
                missiles[i].inactive = true;
        }
    }

    /**
     * Builds the background off the UI thread, waits for the intro, and then sets up the game on
     * the UI thread.
     */
    public class BackgroundLoader extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Does nothing if the game has stopped or loading already happened.
            if(!MainActivity.running || loaded) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.background, options);
            if(bg != null) {
                // The background is scaled to a width by width square to match drawBackground's
                // tiling. It is then copied to a mutable RGB_565 bitmap, which halves its memory
                // against ARGB_8888.
                Bitmap scaledBg = Bitmap.createScaledBitmap(bg, width, width, true);
                background = scaledBg.copy(Bitmap.Config.RGB_565, true);
                bg.recycle();
                System.gc();
            }
            // Wait up to ten seconds for the intro to reach its final state
            int counter = 0;
            // A do-while loop, so it always sleeps at least once. It waits in one-second steps
            // until loadState reaches 3, for at most ten steps.
            do {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                counter++;
            } while (IntroActivity.loadState != 3 && counter != 10);
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void output) {
            // Runs on the UI thread. loaded is set only after paints and pools exist, which is
            // what frees run() to draw, and then the loading view is hidden.
            if(!MainActivity.running || loaded) return;
            initPaints();
            initShip();
            initMissiles();
            initEnemies();
            playing = false;
            loaded = true;
            MainActivity.loadingView.setVisibility(View.INVISIBLE);
        }
    }

}
