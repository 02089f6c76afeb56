package com.lornerex.data.conditions;

/**
 * Plain holder; starts at FORCE_0 with value 0, and nothing validates it.
 */
public class WindSetting {
    public WindSpeed.BeaufortForce force = WindSpeed.BeaufortForce.FORCE_0;
    public float value = 0.0f;
}
