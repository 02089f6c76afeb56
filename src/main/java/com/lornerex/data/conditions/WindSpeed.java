/*
 * Models wind strength as one of thirteen Beaufort forces, each with an inclusive knot range, and
 * turns that range into display text in knots or metres per second. The m/s bounds are computed
 * from the knot bounds with a fixed conversion factor and rounded to one decimal. Out-of-range
 * indexes given to the int constructor, setPosition or fromIndex fall back to force 0 instead of
 * throwing.
 */
package com.lornerex.data.conditions;

import com.lornerex.data.Positioned;
import com.lornerex.windsurf.R;

public class WindSpeed implements Positioned {
    private static float knotsToMps = 0.514444f;
    private BeaufortForce force;

    public WindSpeed(int index) {  
        this.force = BeaufortForce.fromIndex(index);
        this.force.getMidKnots();
    }

    public WindSpeed(BeaufortForce force) {
        this.force = force;
        this.force.getMidKnots();
    }

    /**
     * Builds one label per force, indexed by ordinal. MeterPs gives FORCE_3 as "3 Bft / 3.1-5.1
     * m/s". Any other unit, Bft included, falls to the knots form "3 Bft / 7-10 Kn".
     */
    public static String[] buildLabels(WindSpeed.SpeedUnit units) {
        String[] result = new String[BeaufortForce.values().length];
        switch (units) {
            case MeterPs:
                for (int i = 0; i < BeaufortForce.values().length; i++) {
                    result[i] = BeaufortForce.values()[i].ordinal() + " " + WindSpeed.SpeedUnit.Bft.symbol + " / " +
                            BeaufortForce.values()[i].getMinMps() + "-" + BeaufortForce.values()[i].getMaxMps() + " " + WindSpeed.SpeedUnit.MeterPs.symbol;
                }
                break;
            default:
                for (int i = 0; i < BeaufortForce.values().length; i++) {
                    result[i] =  BeaufortForce.values()[i].ordinal() + " " + WindSpeed.SpeedUnit.Bft.symbol + " / " +
                            BeaufortForce.values()[i].minKnots + "-" + BeaufortForce.values()[i].maxKnots + " " + WindSpeed.SpeedUnit.Kn.symbol;
                }
                break;
        }
        return result;
    }

    @Override
    public int getPosition() {
        return force.ordinal();
    }

    @Override
    public void setPosition(int index) {
        this.setForce(index >= 0 && index < BeaufortForce.values().length ? BeaufortForce.values()[index] : BeaufortForce.FORCE_0);
    }

    public void setForce(BeaufortForce force) {
        this.force = force;
        this.force.getMidKnots();
    }

    public BeaufortForce getForce() {
        return force;
    }

    /**
     * Unlike buildLabels, the MeterPs form leaves out the Bft number, for example "3.1-5.1 m/s".
     * Bft, Kn and any other unit give "3 Bft / 7-10 Kn".
     */
    public String formatWithUnit(WindSpeed.SpeedUnit units) {
        switch (units) {
            case MeterPs:
            	return force.getMinMps() + "-" + force.getMaxMps() + " " + WindSpeed.SpeedUnit.MeterPs.symbol;
            case Bft:
            case Kn:
            default:
                return force.ordinal() + " " + WindSpeed.SpeedUnit.Bft.symbol + " / " + force.minKnots + "-" + force.maxKnots + " " + WindSpeed.SpeedUnit.Kn.symbol;
        }
    }

    /**
     * Each constant's ordinal is its force number; getPosition, setPosition, fromIndex and
     * Conditions.setSpeed all depend on this declaration order.
     */
    public enum BeaufortForce {
        FORCE_0(0, 0),
        FORCE_1(1, 3),
        FORCE_2(4, 6),
        FORCE_3(7, 10),
        FORCE_4(11, 16),
        FORCE_5(17, 21),
        FORCE_6(22, 27),
        FORCE_7(28, 33),
        FORCE_8(34, 40),
        FORCE_9(41, 47),
        FORCE_10(48, 55),
        FORCE_11(56, 63),
        FORCE_12(64, 99);

        private int minKnots;
        private int maxKnots;

        BeaufortForce(int minKnots, int maxKnots) {
            this.minKnots = minKnots;
            this.maxKnots = maxKnots;
        }

        public static BeaufortForce fromIndex(int index) {
            BeaufortForce[] all = BeaufortForce.values();
            if (index >= 0 && index < all.length) {
                return all[index];
            } else {
                return all[0];
            }
        }

        /**
         * Returns the mean between min and max value.
         * @return mean value in knots.
         */
        public int getMidKnots() {
            // Integer division truncates: FORCE_4 gives (11 + 16) / 2 = 13.
            return (minKnots + maxKnots) / 2;
        }

        /**
         * Returns the max windspeed for this beaufort force converted to meters per second.
         */
        public float getMaxMps() {
            // Rounds to the nearest tenth: FORCE_1's 3 knots give 3 * 0.514444 * 10 = 15.43, which
            // rounds to 15 and returns 1.5.
            return Math.round((maxKnots * knotsToMps) * 10) / (float) 10;
        }

        /**
         * Returns the min windspeed for this beaufort force converted to meters per second.
         */
        public float getMinMps() {
            // handle special cases
            if (minKnots == 0) return 0;

            float tmp;
            // One knot is converted without the shift: 5.14 rounds to 5, so FORCE_1's minimum is
            // 0.5.
            if (minKnots == 1) {
                tmp = minKnots * knotsToMps * 10;
            } else {
                // shift down by 0.5 m/s before rounding
                tmp = minKnots * knotsToMps * 10 - 5;
            }

            // For FORCE_2, 4 knots give 20.58 - 5 = 15.58, which rounds to 16 and returns 1.6.
            // That is one tenth above FORCE_1's maximum of 1.5; unshifted it would be 2.1.
            return Math.round(tmp) / (float) 10;
        }
    }

    public enum SpeedUnit {
        Kn("Kn", R.string.speed_units_knots),
        Bft("Bft", R.string.speed_units_bft),
        MeterPs("m/s", R.string.speed_units_mps);

        private String symbol;
        private int labelRes;

        SpeedUnit(String symbol, int labelRes) {
            this.symbol = symbol;
            this.labelRes = labelRes;
        }

        /**
         * Returns the resource id of the text representation of this unit.
         */
        public int getLabelRes() {
            return labelRes;
        }
    }
}
