/*
 * Holds attribute arrays and index constants: CompassRoseView passes CompassRose to
 * obtainStyledAttributes and reads each value from the returned TypedArray by a CompassRose_
 * index.
 */
package com.rallevex.customwidgetslibrary;

public final class Styleable {
	/**
	 * A CompassRose_ constant of N names the Nth entry here, so reordering entries without
	 * updating the indices makes the getters read other attributes; the eleven entries match
	 * indices 0..10.
	 */
	static public final int CompassRose[] = {2130771970, 2130771981, 2130771999, 2130772000, 2130772001,
			2130772002, 2130772003, 2130772012, 2130772013, 2130772014, 2130772018};
	static public final int CompassRose_autoCenterPointer = 0;
	static public final int CompassRose_compassSrc = 1;
	static public final int CompassRose_labelColor = 2;
	static public final int CompassRose_labelHeight = 3;
	static public final int CompassRose_labelPadding = 4;
	static public final int CompassRose_labelPosition = 5;
	static public final int CompassRose_labelWidth = 6;
	static public final int CompassRose_pointerHeigth = 7;
	static public final int CompassRose_pointerSrc = 8;
	static public final int CompassRose_pointerWidth = 9;
	static public final int CompassRose_showLabel = 10;

	/**
	 * Same layout for WheelView: eight entries matched by indices 0..7.
	 */
	static public final int WheelView[] = {2130771971, 2130771978, 2130771995, 2130771996, 2130771997,
			2130772016, 2130772017, 2130772029};
	static public final int WheelView_backgroundDrawableSrc = 0;
	static public final int WheelView_centerDrawableSrc = 1;
	static public final int WheelView_itemResId = 2;
	static public final int WheelView_itemTextViewResId = 3;
	static public final int WheelView_itemsHorPadding = 4;
	static public final int WheelView_shadowExternalColor = 5;
	static public final int WheelView_shadowInternalColor = 6;
	static public final int WheelView_visibleItems = 7;
}
