package com.alrotra.missiledodge;

/**
 * A spinning square that drifts across the screen.
 */
public class Enemy {
    float x, y;
    float size;
    float speedX, speedY;
    int rotation;
    int spinSpeed;
    boolean spinReverse;
    boolean movingLeft, movingUp;
    boolean inactive;
}
