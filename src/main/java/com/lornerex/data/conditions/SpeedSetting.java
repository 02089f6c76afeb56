package com.lornerex.data.conditions;

/**
 * Plain mutable holder; both fields start at zero, with no validation.
 */
public class SpeedSetting {
    public int index = 0;
    public float value = 0.0f;
}
