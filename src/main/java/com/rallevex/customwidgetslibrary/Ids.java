/*
 * Compile-time int constants named after view ids; as static final primitives they are inlined
 * into each class that reads them, so a changed value takes effect there only after that class is
 * recompiled.
 */
package com.rallevex.customwidgetslibrary;

public final class Ids {
	static public final int bottom = 2131099698;
	static public final int date_container = 2131099743;
	static public final int date_display = 2131099744;
	static public final int date_minus = 2131099745;
	static public final int date_plus = 2131099746;
	static public final int month_container = 2131099909;
	static public final int month_display = 2131099910;
	static public final int month_minus = 2131099911;
	static public final int month_plus = 2131099912;
	static public final int top = 2131100049;
	static public final int wheel_item_textView = 2131100052;
	static public final int year_container = 2131100084;
	static public final int year_display = 2131100085;
	static public final int year_minus = 2131100086;
	static public final int year_plus = 2131100087;
}
