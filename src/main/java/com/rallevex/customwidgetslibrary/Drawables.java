/*
 * Static int drawable resource ids; CompassRoseView loads default_compass through
 * Resources.getDrawable when no compassSrc attribute is given.
 */
package com.rallevex.customwidgetslibrary;

public final class Drawables {
    static public final int default_compass = 2131034173;
    static public final int ic_launcher = 2131034178;
    static public final int picker_bottom = 2131034204;
    static public final int picker_middle = 2131034205;
    static public final int picker_top = 2131034206;
    static public final int wheel_bg = 2131034236;
    static public final int wheel_val = 2131034238;
}
