package com.lornerex.data.conditions;

import com.lornerex.data.Positioned;
import com.lornerex.windsurf.R;

/**
 * Position is the WaterState ordinal, so reordering the constants changes which state an index
 * selects.
 */
public class WaterCondition implements Positioned {

    private WaterState state;

    public WaterCondition(int state) {
        setPosition(state);
    }

    public static int[] getAllLabelRes() {
        // Indexed by ordinal, so labels[getPosition()] is the current state's label.
        int[] labels = new int[WaterCondition.WaterState.values().length];
        for (int i = 0; i < WaterState.values().length; i++) {
            // resource id of each state's label
            labels[i] = WaterState.values()[i].getLabelRes();
        }
        return labels;
    }

    @Override
    public int getPosition() {
        return state.ordinal();
    }

    @Override
    public void setPosition(int state) {
        // Any index outside 0..2 falls back to FLAT instead of throwing.
        if (state >= 0 && state < WaterState.values().length) {
            this.state = WaterState.values()[state];
        } else {
            this.state = WaterState.FLAT;
        }
    }

    public int getLabelRes() {
        return state.getLabelRes();
    }

    public enum WaterState {

        /**
         * Water is flat, no waves.
         */
        FLAT(R.string.water_flat),

        /**
         * Little wavy, small waves.
         */
        CHOPPY(R.string.water_choppy),

        /**
         * Waves present.
         */
        WAVE(R.string.water_wave);

        private int labelRes;

        /**
         * Constructor.
         *
         * @param labelRes the resource id of the string representation of this state
         */
        WaterState(int labelRes) {
            this.labelRes = labelRes;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

}
