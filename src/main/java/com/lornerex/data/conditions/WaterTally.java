/*
 * Pairs a water level with a time value for the conditions.
 */
package com.lornerex.data.conditions;

/**
 * Plain mutable holder; both fields start at zero, with no validation.
 */
public class WaterTally {
    public int level = 0;
    public float time = 0.0f;
}
