/*
 * Fills a compass rose widget with 16 points and converts between the widget's selected item index
 * and a Compass value. Both constructors build the direction list and then add its labels in the
 * same order, so item index i stands for directions.get(i).
 */
package com.lornerex.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.rallevex.customwidgetslibrary.CompassRoseView;
import com.lornerex.data.conditions.WindDirection.Compass;

import java.util.ArrayList;

public class CompassRoseWrapper extends CompassRoseView {
	private ArrayList<Compass> directions;

	@SuppressWarnings("deprecation")
	public CompassRoseWrapper(Context context) {
		super(context);

		initDirections();

		for (Compass dir : directions) {
			addItem(dir.getLabelRes());
		}
	}

	@SuppressWarnings("deprecation")
	public CompassRoseWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);

		initDirections();

		for (Compass dir : directions) {
			addItem(dir.getLabelRes());
		}
	}

	private void initDirections() {
		// Points are listed from N counter-clockwise through W, S and E; this order fixes each
		// item's index.
		directions = new ArrayList<Compass>();
		directions.add(Compass.N);
		directions.add(Compass.NNW);
		directions.add(Compass.NW);
		directions.add(Compass.WNW);
		directions.add(Compass.W);
		directions.add(Compass.WSW);
		directions.add(Compass.SW);
		directions.add(Compass.SSW);
		directions.add(Compass.S);
		directions.add(Compass.SSE);
		directions.add(Compass.SE);
		directions.add(Compass.ESE);
		directions.add(Compass.E);
		directions.add(Compass.ENE);
		directions.add(Compass.NE);
		directions.add(Compass.NNE);
	}

	@SuppressWarnings("deprecation")
	public Compass getCurrentDirection() {
		int i = getCurrentItem();
		return directions.get(i);
	}

	@SuppressWarnings("deprecation")
	public void setCurrentDirection(Compass dir) {
		boolean found = false;
		int id = 0;
		for (int i = 0; i < directions.size(); ++i) {
			if (directions.get(i).getDegrees() == dir.getDegrees()) {
				found = true;
				id = i;
				break;
			}
		}

		if (found) {
			setCurrentItemRotating(id);
		} else {
			setCurrentItemRotating(0);
		}
	}
}
