package com.lornerex.data;

/**
 * A new Tally stands for ordinal 0 with zero hours.
 */
public class Tally {
    public int level = 0; // ordinal of the tallied level
    public float time = 0.0f; // total time at that level
}
