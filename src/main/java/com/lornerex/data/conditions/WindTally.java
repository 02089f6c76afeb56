/*
 * Pairs a Beaufort force with a time value for the conditions.
 */
package com.lornerex.data.conditions;

/**
 * Plain holder; starts at FORCE_0 with time 0, and nothing validates it.
 */
public class WindTally {
    public WindSpeed.BeaufortForce force = WindSpeed.BeaufortForce.FORCE_0;
    public float time = 0.0f;
}
