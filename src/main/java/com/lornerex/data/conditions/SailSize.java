/*
 * Mutable holder of one sail's area as a float, with no range check.
 */
package com.lornerex.data.conditions;

/**
 * Sail area in square metres.
 */
public class SailSize {
    float size;

    public SailSize(float size) {
        this.size = size;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }
}
