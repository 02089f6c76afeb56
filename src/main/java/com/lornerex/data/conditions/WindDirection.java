package com.lornerex.data.conditions;

import com.lornerex.windsurf.R;

/**
 * Keeps degrees and compass in step; each setter recomputes the other one.
 */
public class WindDirection {

    /**
     * Half of one 22.5-degree sector: 360 / 16 / 2 = 11.25.
     */
    private static float sectorHalfWidth = 11.25f;
    private int degrees;
    private Compass compass;

    public WindDirection(int degrees) {
        this.degrees = degrees;
        this.compass = Compass.fromDegrees(degrees);
    }

    /**
     * Sets the angle using degree value.
     *
     * @param degrees 0 - 360
     */
    public void setDegrees(int degrees) {
        this.degrees = degrees;
        this.compass = Compass.fromDegrees(degrees);
    }

    /**
     * Sets the angle using a {@link Compass} value.
     */
    public void setCompass(Compass compass) {
        this.compass = compass;
        // The cast truncates, so NNE (22.5) stores 22 degrees and UNKNOWN stores -1.
        this.degrees = (int) compass.getDegrees();
    }

    /**
     * Returns the angle in degrees.
     *
     * @return 0 to 360 range.
     */
    public int getDegrees() {
        return degrees;
    }

    /**
     * Returns the corresponding compass.
     */
    public Compass getCompass() {
        return compass;
    }

    /**
     * Returns the resource id of the string representation of this compass.
     */
    public int getCompassLabelRes() {
        return compass.getLabelRes();
    }

    public enum Compass {

        N(0f, R.string.N),
        NNE(22.5f, R.string.NNE),
        NE(45f, R.string.NE),
        ENE(67.5f, R.string.ENE),

        E(90f, R.string.E),
        ESE(112.5f, R.string.ESE),
        SE(135f, R.string.SE),
        SSE(157.5f, R.string.SSE),

        S(180f, R.string.S),
        SSW(202.5f, R.string.SSW),
        SW(225f, R.string.SW),
        WSW(247.5f, R.string.WSW),

        W(270f, R.string.W),
        WNW(292.5f, R.string.WNW),
        NW(315f, R.string.NW),
        NNW(337.5f, R.string.NNW),

        /**
         * Uses N's label, so it displays as north.
         */
        UNKNOWN(-1, R.string.N);

        private float degrees;
        private int labelRes;

        Compass(float degrees, int labelRes) {
            this.degrees = degrees;
            this.labelRes = labelRes;
        }

        /**
         * Converts an angle in degrees to a compass direction.
         *
         * @param degrees 0 to 360 range.
         * @return direction or UNKNOWN in case of error.
         */
        public static Compass fromDegrees(int degrees) {
            // N is first in values(), so its wrap-around test runs before the others.
            for (Compass s : Compass.values()) {
                if (matchesSector(s, degrees)) {
                    return s;
                }
            }
            return UNKNOWN;
        }

        private static boolean matchesSector(Compass s, int degrees) {
            if (s.equals(N)) {
                // N wraps through zero and accepts >= 348.75 or <= 11.25. Every negative int and
                // every int above 360 lands here too, so fromDegrees maps any int to one of the 16
                // directions.
                return (degrees >= N.degrees + 360 - sectorHalfWidth) ||
                        (degrees <= N.degrees + sectorHalfWidth);
            } else {
                // Bounds end in .25 or .75, so no int lies in two sectors: 11 is N and 12 is NNE.
                return (degrees >= s.degrees - sectorHalfWidth) &&
                        (degrees <= s.degrees + sectorHalfWidth);
            }
        }

        public float getDegrees() {
            return degrees;
        }

        public int getLabelRes() {
            return labelRes;
        }

    }
}
