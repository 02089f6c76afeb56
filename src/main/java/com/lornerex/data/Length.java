/*
 * Snaps a number of hours to one of sixteen half-hour steps and keeps only the index, which
 * getHours and getLabel then read from.
 */
package com.lornerex.data;

/**
 * The length of a session, one of a fixed list of durations. The position indexes HOURS and
 * LABELS alike.
 */
public class Length implements Positioned {

    public static final float[] HOURS = {0.5f, 1f, 1.5f, 2f, 2.5f, 3f, 3.5f, 4f, 4.5f, 5f, 5.5f, 6f, 6.5f, 7f, 7.5f, 8f};

    public static final String[] LABELS = {"30 min", "1 h", "1 h 30 min", "2 h", "2 h 30 min", "3 h", "3 h 30 min", "4 h",
            "4 h 30 min", "5 h", "5 h 30 min", "6 h", "6 h 30 min", "7 h", "7 h 30 min", "8 h"};

    private int position;

    public Length(float hours) {
        setLength(hours);
    }

    /**
     * Chooses the duration nearest to the given hours.
     */
    public void setLength(float hours) {
        // Strict less-than keeps the lower step on a tie. For example, 1.3 is 0.2 from 1.5 and 0.3
        // from 1, giving position 2 and "1 h 30 min", while 1.25 ties 1 and 1.5 and stays at
        // position 1. Values past 8 give the last step, values below 0.5 the first, and NaN gives
        // position 0.
        int nearest = 0;
        for (int i = 1; i < HOURS.length; i++) {
            if (Math.abs(HOURS[i] - hours) < Math.abs(HOURS[nearest] - hours)) {
                nearest = i;
            }
        }
        position = nearest;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int pos) {
        // Out-of-range positions fall back to the first duration, as ScoreSelection does.
        position = (pos < 0 || pos >= HOURS.length) ? 0 : pos;
    }

    public float getHours() {
        return HOURS[position];
    }

    public String getLabel() {
        return LABELS[position];
    }
}
