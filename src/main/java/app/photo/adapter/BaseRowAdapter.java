/*
 * Backs a list view with rows whose layout depends on position: the first row, the last row and
 * all rows between get their own layouts, and a subclass supplies the view holder that fills each
 * row. Two lists are kept: the full item list, and a visible list that counting, lookup and
 * binding read, which starts as a copy and can be replaced by a filtered list through
 * setVisibleItems. Sorting reorders both lists.
 */
package app.photo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lornerex.data.Identifiable;

import app.ui.community.RowViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class BaseRowAdapter<K extends Identifiable> extends BaseAdapter {
	protected Context context = null;
	private LayoutInflater inflater = null;
	private ArrayList<K> items = null;
	private ArrayList<K> visibleItems = null;

	private int firstRowLayout;
	private int middleRowLayout;
	private int lastRowLayout;

	public BaseRowAdapter(Context context, int topLine, int middleLine, int bottomLine, ArrayList<K> list) {
		this.context = context;
		this.firstRowLayout = topLine;
		this.middleRowLayout = middleLine;
		this.lastRowLayout = bottomLine;
		this.items = list;
		// A shallow copy, so reordering or replacing the visible list leaves the full list's order
		// alone; a null list leaves the adapter empty.
		visibleItems = (list != null) ? (ArrayList<K>) list.clone() : null;
		// The context must be an Activity, or this cast throws.
		this.inflater = ((Activity) context).getLayoutInflater();
	}

	abstract RowViewHolder createViewHolder();

	void setVisibleItems(ArrayList<K> list) {
		visibleItems = list;
	}

	public void sortItems(Comparator<K> cmp) {
		// Both lists are sorted, since after filtering the visible list may be a separate list
		// from the full one.
		Collections.sort(visibleItems, cmp);
		Collections.sort(items, cmp);
		notifyDataSetChanged();

	}

	ArrayList<K> getItems() {
		return items;
	}

	public void setItems(ArrayList<K> list) {
		this.items = list;
		visibleItems = (ArrayList<K>) list.clone();
		notifyDataSetChanged();
	}

	public int getLastRowLayout() {
		return lastRowLayout;
	}

	public int getFirstRowLayout() {
		return firstRowLayout;
	}

	public int getMiddleRowLayout() {
		return middleRowLayout;
	}

	@Override
	public int getCount() {
		return (visibleItems != null) ? visibleItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (visibleItems != null) ? visibleItems.get(position) : null;
	}

    @Override
    public long getItemId(int position) {
        return (visibleItems != null) ? visibleItems.get(position).getId() : -1;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 uses type 0 and the last position type 2, matching the first, last and middle
        // layouts in getView; with three items, positions 0, 1, 2 give types 0, 1, 2, and a single
        // item gets type 0.
        return (position == 0) ? 0 : (position == (visibleItems.size()-1) ? 2 : 1);
    }

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		Identifiable item = (Identifiable) getItem(i);
        RowViewHolder viewHolder = null;

		if (convertView == null) {
			switch (this.getItemViewType(i)) {
				case 0:
					convertView = this.inflater.inflate(getFirstRowLayout(), null);
					break;
				case 1:
					convertView = this.inflater.inflate(getMiddleRowLayout(), null);
					break;
				case 2:
					convertView = this.inflater.inflate(getLastRowLayout(), null);
					break;
				default:
					convertView = this.inflater.inflate(getMiddleRowLayout(), null);
			}
			viewHolder = createViewHolder();
			viewHolder.setTargetView(convertView);
			convertView.setTag(viewHolder);
            viewHolder.bind(item);
		} else {
			viewHolder = (RowViewHolder) convertView.getTag();
		}
		viewHolder.bind(item);
		return convertView;
	}
}
