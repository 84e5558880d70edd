package com.alrotra.missiledodge;

/**
 * One point of the ship's trail. segments[0] is the ship itself, and health 0 ends the round.
 */
public class TrailSegment {
    float x, y;
    double angle;
    int health;
}
