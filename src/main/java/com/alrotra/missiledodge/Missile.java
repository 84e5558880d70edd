package com.alrotra.missiledodge;

/**
 * A homing missile. After a hit it stays inactive while explodeFrames counts down its explosion.
 */
public class Missile {
    float x, y;
    float speedX, speedY;
    double heading;
    boolean inactive;
    int points;
    int explodeFrames;
    int particleOffsets[];
}
