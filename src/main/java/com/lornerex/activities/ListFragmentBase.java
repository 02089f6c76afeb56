/*
 * An abstract list fragment that shows rows in a sortable layout, tells the hosting activity about
 * clicks and reorders rows with a comparator chosen by the user. Subclasses supply the rows
 * through reload, a default comparator and the labelled sort options. The sort dialog is built
 * once from those options, and its click handler stores the chosen comparator and calls applySort,
 * which hands it to the BaseRowAdapter. selectItem reloads the rows, finds the row with the given
 * id, selects it and scrolls to it.
 */
package com.lornerex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import app.photo.adapter.BaseRowAdapter;
import com.lornerex.data.Identifiable;
import com.lornerex.windsurf.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public abstract class ListFragmentBase<K extends Identifiable> extends ListFragment {

	public interface OnItemSelectedListener {
		void onItemSelected(int index, long id);
	}

	private OnItemSelectedListener itemSelectedListener;
	private Comparator<K> sortComparator = null;
	private AlertDialog sortDialog;
	private ArrayList<String> sortLabels;
	private ArrayList<Comparator<K>> sortComparators;
	private int currentPosition;

	public ListFragmentBase() {
	}

	/**
	 * Scans the adapter's row ids in order and returns the first matching position, for example
	 * ids [7, 3, 9] and id 3 give 1. It throws NoSuchElementException when no row has the id, and
	 * it needs an adapter to be set.
	 */
	private int positionForId(long id) {
		ListAdapter adapter = getListAdapter();
		int count = adapter.getCount();

		for (int idx = 0; idx < count; idx++) {
			if (id == adapter.getItemId(idx))
				return idx;
		}
		throw new NoSuchElementException();
	}
	
	/**
	 * Reloading first means the id is looked up among the current rows. The returned value is the
	 * list's own selected position after setSelection.
	 */
	public int selectItem(long id) {
		this.reload();
		this.selectAndScroll(id);
		return this.getSelectedItemPosition();
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sortable_list_fragment, container,
				false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// onListItemClick calls this listener without a null check, so the host activity must
			// implement the interface.
			this.itemSelectedListener = (OnItemSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}
	}

	@Override
	public void onListItemClick(ListView list, View view, int position,
			long longId) {
		super.onListItemClick(list, view, position, longId);
		this.itemSelectedListener.onItemSelected(position, longId);
	}

	public void setComparator(Comparator<K> comparator) {
		this.sortComparator = comparator;
	}

	protected void selectAndScroll(long id) {
		int index = positionForId(id);
		setSelection(index);
		ListView view = getListView();
		if (view != null) {
			int first = view.getFirstVisiblePosition(), last = view
					.getLastVisiblePosition();

			// Scrolls only when the index is outside first to last-1. For example, with rows 10 to
			// 15 on screen, index 15 scrolls and index 12 does not.
			if (first > index || last <= index)
				view.smoothScrollToPosition(index);
		}
		return;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// A comparator set through setComparator before this point is kept, and the default only
		// fills a null.
		if (sortComparator == null)
			sortComparator = getDefaultComparator();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentPosition", currentPosition);
	}

	/**
	 * The map's insertion order sets both the label order in the dialog and the index that
	 * SortClickListener uses to pick a comparator.
	 */
	abstract LinkedHashMap<String, Comparator<K>> getSortOptions();

	public int getItemCount() {
		ListAdapter adapter = this.getListAdapter();
		if (adapter != null)
			return adapter.getCount();
		return 0;
	}

	protected abstract Comparator<K> getDefaultComparator();

	protected abstract void reload();

	private class SortClickListener implements  DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The value of which is the position of the tapped label, and sortComparators was
			// filled in the same order as sortLabels.
			sortComparator = sortComparators.get(which);
			applySort();
		}
	};

	public void showSortDialog() {
		LinkedHashMap<String, Comparator<K>> options = getSortOptions();
		// Options are fetched on each call, but they are only read while the dialog is first
		// built; later calls reuse that dialog and its lists.
		if (sortDialog == null) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			sortLabels = new ArrayList<String>();
			sortComparators = new ArrayList<Comparator<K>>();

			for (Map.Entry<String, Comparator<K>> entry : options.entrySet()) {
				sortLabels.add(entry.getKey());
				sortComparators.add(entry.getValue());
			}

			builder.setTitle(getActivity().getString(R.string.sort));
			CharSequence items[] = new CharSequence[sortLabels.size()];
			builder.setItems(sortLabels.toArray(items), new SortClickListener());
			sortDialog = builder.create();
		}
		sortDialog.show();
	}

	public void applySort() {
		// The cast requires the list adapter to be a BaseRowAdapter. When no adapter is set yet,
		// only the comparator default is filled in.
		BaseRowAdapter adapter = (BaseRowAdapter) getListAdapter();
		// A screen may sort in its onCreate, before onActivityCreated has set the default.
		if (sortComparator == null)
			sortComparator = getDefaultComparator();
		if (adapter != null)
			adapter.sortItems(sortComparator);
	}

}
