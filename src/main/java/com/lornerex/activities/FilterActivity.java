/*
 * Hosts a FilterFragment and turns its checked items into criteria on a LogFilter when the
 * toolbar's APPLY_FILTER action fires. The resulting filter text goes back in the "filter" extra
 * with result code 2. RESET_FILTER resets the fragment, while BACK and the back key return
 * RESULT_CANCELED. When the fragment asks for a spot, MySpotsActivity is started in
 * select-and-exit mode, and the spot id it returns is handed back to the fragment.
 */
package com.lornerex.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lornerex.activities.FilterFragment.FilterItem;
import com.lornerex.activities.FilterFragment.SpotListener;
import com.lornerex.activities.ToolbarFragment.ToolbarAction;
import com.lornerex.activities.ToolbarFragment.ToolbarListener;
import com.lornerex.utilities.LogFilter;
import com.lornerex.windsurf.R;

import java.util.ArrayList;

public class FilterActivity extends FragmentActivity implements SpotListener, ToolbarListener
{
	/**
	 * A new LogFilter is created in each onCreate and receives criteria only in applyFilters.
	 */
	private LogFilter filterHelper;
	private ArrayList<FilterItem> filterItems;
	
	private FilterFragment getFilterFragment()
	{
		return (FilterFragment)getSupportFragmentManager().findFragmentById(R.id.filter_activity_filterFragment_container);
	}

	private ToolbarFragment getToolbarFragment()
	{
		return (ToolbarFragment)getSupportFragmentManager().findFragmentById(R.id.filter_activity_toolbarFragment);
	}

	/**
	 * Walks the item list taken from the fragment in onCreate. Unchecked items add nothing, a
	 * range item adds a start and an end criterion, and any other item adds one. This only sets
	 * the result; the caller finishes the activity.
	 */
	private void applyFilters()
	{
		for (FilterItem item : filterItems)
		{
			if (item.isChecked())
			{
				// range items set both bounds
				if (item.isRange())
				{
					filterHelper.setCriterion(item.getStartType(), item.getStartValue());
					filterHelper.setCriterion(item.getEndType(), item.getEndValue());
				}
				else
				{
					filterHelper.setCriterion(item.getType(), item.getValue());
				}
			}
		}
		Intent result = new Intent();
		result.putExtra("filter", filterHelper.getText());
		// Result code 2 marks an applied filter, as distinct from RESULT_CANCELED.
		setResult(2, result);
	}
	
	@Override
	public void onToolbarAction(ToolbarAction action)
	{
		switch (action)
		{
		case APPLY_FILTER:
			applyFilters();
			finish();
			break;
		case RESET_FILTER:
			getFilterFragment().resetAll();
			break;
		// BACK is the last case, so it needs no break.
		case BACK:
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onSpotRequested()
	{
		Intent myspots = new Intent(this, MySpotsActivity.class);
		myspots.putExtra("selectAndExit", true);
		startActivityForResult(myspots, 1);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 1)
		{
			if (resultCode == RESULT_OK)
			{
				// -1 is the fallback when "spotId" is absent, and it is passed to setSpot
				// unchanged.
				long id = data.getLongExtra("spotId", -1);
				getFilterFragment().setSpot(id);
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (getResources().getBoolean(R.bool.portrait_only))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.filter_activity);
		getToolbarFragment().setTitle(getString(R.string.filter));

		// A new fragment is created only when none is attached yet; a restored one is joined
		// again.
		if (getFilterFragment() == null)
		{
			// The new fragment gets this activity's intent extras as its arguments.
			FilterFragment filterFragment = FilterFragment.newInstance(getIntent().getExtras());
			filterFragment.setSpotListener(this);
			// Both branches store the fragment's items, so applyFilters can later read them
			// without another lookup.
			filterItems = filterFragment.getFilterItems();

			FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
			tx.replace(R.id.filter_activity_filterFragment_container, filterFragment);
			tx.commit();
		}
		else
		{
			getFilterFragment().setSpotListener(this);
			filterItems = getFilterFragment().getFilterItems();
		}

		filterHelper = new LogFilter();
	}
}
