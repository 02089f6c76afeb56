package com.rallevex.customwidgetslibrary;

import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

/**
 * Caches item views and empty views removed from a wheel, so that they
 * can be reused.
 */
public class ViewRecycler {
	/**
	 * Both lists are created on first use and stay null until then.
	 */
	private List<View> emptyViews;
	private List<View> cachedItems;
	private WheelView wheelView;
	
	public ViewRecycler(WheelView wheelView) {
		this.wheelView = wheelView;
	}
	
	/**
	 * Takes views from the head, so they come back in recycling order. Returns null when the list
	 * is empty or null.
	 */
	private View pollView(List<View> views) {
		View v = null;
		if (views != null && views.size() > 0) {
			v = views.get(0);
			views.remove(0);
		}
		return v;
	}

	private List<View> addToList(View view, List<View> list) {
		if (list == null)
			list = new LinkedList<View>();
		list.add(view);
		return list;
	}
	
	/**
	 * It adds a recycled view to ViewRecycler. Views of valid items (or of
	 * any index on a cyclic wheel) are cached as items, the others as
	 * empty views.
	 * @param view the item or idle view to cache.
	 * @param index the index of the view
	 */
	private void recycleView(View view, int index) {
		int adapterCount = wheelView.getViewAdapter().getItemsCount();
		// On a cyclic wheel every index maps onto an item, so nothing goes to the empty list.
		boolean keepIt = (index >= 0 && index < adapterCount) || wheelView.isCyclic();
		
		if (keepIt) {
			while (index < 0) 
				index += adapterCount;
	
			int itemIndex = index % adapterCount;
			cachedItems = addToList(view, cachedItems);
		} else {
			emptyViews = addToList(view, emptyViews);
		}
	}
	
	/**
	 * Removes children whose adapter index falls outside range and returns the index of the new
	 * first child. With children 5..10 and range 7..9, it removes 5, 6 and 10 and returns 7.
	 */
	public int recycleItems(LinearLayout layout, int firstItem, ItemRange range) {
		int index = firstItem;
		for (int itemIndex = 0;itemIndex < layout.getChildCount();) {
			if (!range.contains(index)) {
				recycleView(layout.getChildAt(itemIndex), index);
				layout.removeViewAt(itemIndex);
				// Only removals at the front shift the first index. Later removals leave it
				// unchanged.
				if (itemIndex == 0) { // first item
					firstItem++;
				}
			} else {
				itemIndex++;
			}
			index++;
		}
		return firstItem;
	}
	
	public void clearAll() {
		if (cachedItems != null) 
			cachedItems.clear();
		if (emptyViews != null)
			emptyViews.clear();
	}
	
	public View getEmptyView() {
		return pollView(emptyViews);
	}

	public View getCachedItemView() {
		return pollView(cachedItems);
	}

}
