/*
 * Compile-time int constants named after layout resources.
 */
package com.rallevex.customwidgetslibrary;

public final class Layouts {
    static public final int mydatepicker = 2131230766;
    static public final int wheel_item = 2131230801;
}
