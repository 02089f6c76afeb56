/*
 * Text adapter for WheelView: subclasses supply only getItemText, and getItem and getEmptyItem
 * fill a reused or newly inflated item view. WheelView's setViewAdapter calls setItemResource with
 * its own item layout ids, replacing the defaults.
 */
package com.rallevex.customwidgetslibrary.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallevex.customwidgetslibrary.Ids;
import com.rallevex.customwidgetslibrary.Layouts;

/**
 * Shows each item as a text in an item layout, by default Layouts.wheel_item.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	private Context context;
	private int itemResource = Layouts.wheel_item;
	private int itemTextResource = Ids.wheel_item_textView;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	protected abstract CharSequence getItemText(int index);

	/**
	 * Sets the item layout and the id of its TextView.
	 */
	public void setItemResource(int itemResource, int itemTextResource) {
		this.itemResource = itemResource;
		this.itemTextResource = itemTextResource;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// A recycled view is used as it is, so it has to come from the same item layout.
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(itemResource, parent, false);
		// A layout whose root is the TextView is used directly; otherwise the view with
		// itemTextResource is looked up.
		TextView text = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(itemTextResource);
		text.setText(getItemText(index));
		return view;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(itemResource, parent, false);
		// Falls back to the root view when the id is not found.
		View text = view.findViewById(itemTextResource);
		((TextView) (text != null ? text : view)).setText("");
		return view;
	}
}
