/*
 * Builds a filter panel of six criteria (a date range, a spot, a minimum score, a water condition,
 * a minimum wind and a wind direction), each a FilterItem whose constructor finds its widgets in
 * the inflated view, reads any preset from the fragment's arguments, and either applies it or
 * resets itself. BaseFilter holds the shared state: the current value string, a default value, and
 * a checked flag mirrored from the item's checkbox; setting a value that differs from the default
 * ticks the checkbox. Choice dialogs (wheel, date picker, compass rose) feed results back into the
 * items, while the spot arrives from outside through SpotListener and setSpot. Callers read the
 * outcome through getFilterItems and clear it with resetAll.
 */
package com.lornerex.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.cache.UserPrefs;
import app.storage.db.LogExtrasDatabase;

import com.rallevex.customwidgetslibrary.WheelView;
import com.rallevex.customwidgetslibrary.adapters.ArrayWheelAdapter;
import com.lornerex.data.CalendarDate;
import com.lornerex.data.ScoreSelection;
import com.lornerex.data.SpotList;
import com.lornerex.data.conditions.WaterCondition;
import com.lornerex.data.conditions.WindDirection;
import com.lornerex.data.conditions.WindSpeed;
import com.lornerex.utilities.LogFilter;
import com.lornerex.utilities.LogFilter.FilterCriterion;
import com.lornerex.utilities.NumberParser;
import com.lornerex.widgets.CompassRoseWrapper;
import com.lornerex.windsurf.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A fragment that can be used to choose any or all filter criteria to filter the
 * list of log items.
 */
public class FilterFragment extends Fragment{

	/**
	 * Items in creation order: date, spot, score, water, wind, direction. Filled in onCreateView
	 * and handed out as is by getFilterItems.
	 */
	private ArrayList<FilterItem> filterItems = new ArrayList<FilterItem>();
	
	/**
	 * Kept apart from filterItems so setSpot can reach the spot item directly; null until
	 * onCreateView has run.
	 */
	private SpotFilter spotItem;

	/**
	 * Receives the spot button's clicks; may stay null, in which case that button does nothing.
	 */
	private SpotListener spotListener;
	
	
	/**
	 * Arguments may carry "filter", a LogFilter string whose criteria preset each item, and
	 * "start"/"end" millis that bound the date filter and its picker years.
	 */
	public static FilterFragment newInstance(Bundle bundle){
		FilterFragment f = new FilterFragment();
		f.setArguments(bundle);
		return f;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// itself.
		View view = inflater.inflate(R.layout.filter_fragment, container, false);
			
			// Items are built once for each instance, a restored one included; the views then
			// restore their own state.
			if(filterItems.isEmpty()){
			
			//add all the filter items
			
			filterItems.add(new DateFilter(view));
			//assign the spot filter item to the spotItem variable
			spotItem = new SpotFilter(view);
			filterItems.add(spotItem);
			// Each constructor reads its own preset from the arguments, so this order only fixes
			// list order, not behaviour.
			filterItems.add(new ScoreFilter(view));
			filterItems.add(new WaterFilter(view));
			filterItems.add(new WindFilter(view));
			filterItems.add(new DirectionFilter(view));
		}
			
		
		return view;
	}
	
	
	/**
	 * <p>Set the current spot filter item from a spot id.</p>
	 */
	public void setSpot(long spotId){
		// Precondition: onCreateView has run, since spotItem is created there. Updates the spot
		// label and value; a value other than the item's default also ticks the spot checkbox
		// through setValue.
		spotItem.selectSpot(spotId);
	}
	
	
	/**
	 * <p>Register an activity as a callback for spot requests.</p>
	 */
	public void setSpotListener(SpotListener activity){
		// Only one listener is held; a later call replaces the earlier one.
		this.spotListener = activity;
	}
	
	
	/**
	 * <p>Get a list of all available filters.</p>
	 */
	public ArrayList<FilterItem> getFilterItems() {
		// Returns the fragment's own list, not a copy. For each item, isChecked tells whether to
		// apply it, and isRange tells whether to read getValue or the start/end pair.
		return filterItems;
	}
	
	
	/**
	 * <p>Reset all filters.</p>
	 */
	public void resetAll() {
		// Each item unchecks its box and restores its default value and display; defaults do not
		// tick the box again, because setDefaultValue stores the default before setting it.
		Iterator<FilterItem> it = filterItems.iterator();
		while(it.hasNext()){
			it.next().reset();
		}
	}


	/** -------------------------------------------------------------------------------------------
	 * Interface for activities that call spotlist and set it as a filter.
	 */
	
	protected interface SpotListener{
		
		/**
		 * <p>Method will be called by the spot filter item.</p>
		 * 
		 */
		void onSpotRequested();
	}
	
	
	/** -------------------------------------------------------------------------------------------
	 * Individual filter items.
	 */
	
	/**
	 * <p>Date range filter.</p>
	 * <p>This filter displays two date values. (Values can be set via a date picker).</p>
	 */
	private class DateFilter extends BaseFilter{
		
		/**
		 * Bounds of the range: reset returns to them, and the years they fall in limit the date
		 * picker.
		 */
		private long startMillis;
		private long endMillis;
		
		/**
		 * Current range as millisecond strings, the form pickDate parses back and callers read
		 * through getStartValue and getEndValue.
		 */
		private String startValue;
		private String endValue;
		
		
		private TextView startMonthView;
		private TextView startYearView;
		private TextView endMonthView;
		private TextView endYearView;

		/**
		 * <p>Constructor will initialise the filter.</p>
		 */
		private DateFilter(View view) {
			super();
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.filter_fragment_by_date);
			Button endBtn = (Button)view.findViewById(R.id.filter_fragment_endDate);
			Button startBtn = (Button)view.findViewById(R.id.filter_fragment_startDate);
			startMonthView = (TextView)view.findViewById(R.id.filter_fragment_start_month);
			startYearView = (TextView)view.findViewById(R.id.filter_fragment_start_year);
			endMonthView = (TextView)view.findViewById(R.id.filter_fragment_end_month);
			endYearView = (TextView)view.findViewById(R.id.filter_fragment_end_year);
			
			// Must come before setChecked or reset below, both of which use the bound checkbox.
			bindCheckBox(checkBox);
			
			startBtn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					pickDate(FilterCriterion.AT_LEAST_DATE);
				}
				
			});
			
			endBtn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					pickDate(FilterCriterion.AT_MOST_DATE);
				}
				
			});
			
			// check if default values have been set in the arguments
			
			Bundle args = FilterFragment.this.getArguments();
			// With arguments, a missing "start" or "end" falls back to the current time; without
			// arguments the range runs from epoch zero to now.
			if(args != null){
				startMillis = args.getLong("start", new CalendarDate().getTimeMillis());
				endMillis = args.getLong("end", new CalendarDate().getTimeMillis());
			}else{
				startMillis = 0;
				endMillis = new CalendarDate().getTimeMillis();
			}
			
			// check if filter value is given in argument
			
			String dateFromValue = getFilterValue(FilterCriterion.AT_LEAST_DATE);
			String dateToValue = getFilterValue(FilterCriterion.AT_MOST_DATE);
			
			// Both ends must be present and non-empty to restore a preset range; otherwise the
			// item resets to the bounds and stays unchecked. The preset ticks the box explicitly,
			// because this item never goes through setValue.
			if(dateFromValue != null && dateToValue != null && ! dateFromValue.equals("") && ! dateToValue.equals("")){
				setDateRange(dateFromValue, dateToValue);
				setChecked(true);
			}else{
				reset();
			}

		}
		
		
		/**
		 * Called from the picker: shows the chosen month and year for one end and stores its
		 * millis. A date equal to that end's bound leaves the checkbox as it is; any other date
		 * ticks it. Example: with endMillis at now, picking an earlier end date stores it and
		 * checks the filter.
		 */
		private void updateDate(FilterCriterion criterion, CalendarDate date){
			
			switch (criterion) {
			case AT_LEAST_DATE:
	
				startMonthView.setText(date.getMonthNames()[date.getMonth()]);
				startYearView.setText("" + date.getYear());
				
				startValue = "" + date.getTimeMillis();
				
				if(startMillis == date.getTimeMillis()){
					return;
				}
				
				break;
			
			case AT_MOST_DATE:
				
				endMonthView.setText(date.getMonthNames()[date.getMonth()]);
				endYearView.setText("" + date.getYear());
				
				endValue = "" + date.getTimeMillis();		
				
				if(endMillis == date.getTimeMillis()){
					return;
				}
				
				break;

			default:
				// Other criteria leave the item untouched.
				return;
			}
			
			setChecked(true);
		}
		
		
		/**
		 * Stores the strings as given and parses them only for display; one CalendarDate is reused
		 * for both ends.
		 */
		private void setDateRange(String startDate, String endDate){
			
			this.startValue = startDate;
			this.endValue = endDate;
			
			CalendarDate date = new CalendarDate(NumberParser.parseLong(startDate));
			
			startMonthView.setText(date.getMonthNames()[date.getMonth()]);
			startYearView.setText("" + date.getYear());
			
			date.setTimeMillis(NumberParser.parseLong(endDate));
			
			endMonthView.setText(date.getMonthNames()[date.getMonth()]);
			endYearView.setText("" + date.getYear());
	
	
		}
	
		
		
		/**
		 * Opens the picker on the current start or end value, passing the years of startMillis and
		 * endMillis as limits and a flag saying whether the end is being picked.
		 */
		private void pickDate(final FilterCriterion criterion){
			
			CalendarDate date = new CalendarDate();
			// Stays true for any criterion other than AT_LEAST_DATE; for an unknown criterion the
			// picker opens on today.
			boolean isEnddate = true;
			
			switch (criterion) {
			case AT_LEAST_DATE:
	
				date.setTimeMillis(NumberParser.parseLong(this.startValue));
				isEnddate = false;
	
				break;
			
			case AT_MOST_DATE:
				
				date.setTimeMillis(NumberParser.parseLong(this.endValue));
				
				
				break;

			default:
				break;
			}
			
			// Year and month must be read before date is reused below to compute the bound years.
			int y = date.getYear();
			int m = date.getMonth();
			
			date.setTimeMillis(startMillis);
			int startY = date.getYear();
			
			date.setTimeMillis(endMillis);
			int endY = date.getYear();

			
			com.lornerex.widgets.DatePickerDialog dialog = new com.lornerex.widgets.DatePickerDialog(
					
					FilterFragment.this.getActivity(), R.style.CustomDialogTheme,
					new com.lornerex.widgets.DatePickerDialog.OnDateSetListener() {
						
						@Override
						public void onDateSet(Dialog dialog, int year, int month, int day) {

							// The picked year, month and day go through updateDate for the same
							// end that opened the picker.
							updateDate(criterion, new CalendarDate(year, month, day));
						}
					},
					y, m, isEnddate, startY, endY);
			
			dialog.show();
		}
		

		/**
		 * DateFilter never calls setType, so its getType returns null; consumers read it through
		 * isRange and the start/end accessors instead.
		 */
		@Override
		public boolean isRange(){
			return true;
		}
		
		
		@Override
		public FilterCriterion getStartType(){
			return FilterCriterion.AT_LEAST_DATE;
		}
		
		
		@Override
		public String getStartValue(){
			return this.startValue;
		}

		
		@Override
		public FilterCriterion getEndType(){
			return FilterCriterion.AT_MOST_DATE;
		}	
		
		
		@Override
		public String getEndValue(){
			return this.endValue;
		}
		

		@Override
		protected void onValueSelected(String newValue, int newIndex) {
			// not used here
		}


		/**
		 * Unchecks through the base, then sets both values back to the bounds and redraws them;
		 * the values are written directly, so the box stays unchecked.
		 */
		@Override
		public void reset() {
			
			super.reset();
			
			this.startValue = startMillis + "";
			this.endValue = endMillis + "";
			
			CalendarDate date = new CalendarDate(startMillis);
			
			startMonthView.setText(date.getMonthNames()[date.getMonth()]);
			startYearView.setText(date.getYear() + "");
			
			date.setTimeMillis(endMillis);
			
			endMonthView.setText(date.getMonthNames()[date.getMonth()]);
			endYearView.setText(date.getYear() + "");
	
		}
		
		
	}
	
	
	
	/**
	 * <p>Water condition filter.</p>
	 * <p>This filter provides a list of water condition options.</p>
	 */
	private class WaterFilter extends BaseFilter{
		
		/**
		 * Criterion this item looks up in the arguments and reports through getType.
		 */
		private final FilterCriterion type = FilterCriterion.MATCH_WATER; 
		
		private ImageView waterView;
		/**
		 * Wheel index of the selected water condition; it doubles as the image level and, as a
		 * string, the filter value.
		 */
		private int level;

		/**
		 * <p>Initialise the filter.</p>
		 */
		protected WaterFilter(View view) {
			super();
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.filter_fragment_by_water);
			Button btn = (Button)view.findViewById(R.id.filter_fragment_selectWater);
			
			bindCheckBox(checkBox);
			
			btn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					showWaterDialog();					
				}
			});
			
			this.waterView = (ImageView)view.findViewById(R.id.filter_fragment_waterimage);
			
			setType(type);
			
			String defaultValue = getFilterValue(type);
			// A preset is applied while defaultValue is still null, so setValue ticks the box even
			// for "0"; with no preset, reset installs "0" as the default and leaves the box
			// unchecked.
			if(defaultValue != null && ! defaultValue.equalsIgnoreCase("")){
				setLevelFromValue(defaultValue);
			}else{
				reset();
			}
			
		}
		
		
		/**
		 * Parses the string for the level but stores the original string as the value.
		 */
		private void setLevelFromValue(String levelValue){
			
			this.level = NumberParser.parseInt(levelValue);
			setValue(levelValue);
			waterView.setImageLevel(this.level);
		}
		
		
		/**
		 * The order of WaterCondition.getAllLabelRes defines the index, so wheel position, level
		 * and image level all share it.
		 */
		private void showWaterDialog(){
			
			int[] ids = WaterCondition.getAllLabelRes();
			String[] items = new String[ids.length];
			
			for (int i = 0; i < ids.length; i++) {
				items[i] = FilterFragment.this.getString(ids[i]);
			}
			
			// The wheel opens on the current level; with allowNone false the callback's index maps
			// straight to a label.
			showWheel(FilterFragment.this.getActivity(), items, this.level, false);
		}


		@Override
		protected void onValueSelected(String newValue, int newIndex) {
			// Example: picking the third wheel entry gives index 2, so the image level becomes 2
			// and the value "2", which differs from the default "0" and ticks the box.
			this.level = newIndex;
			waterView.setImageLevel(level);
			
			setValue("" + level);
		}


		@Override
		public void reset() {
			// super.reset must come first: it unchecks the box, then setDefaultValue stores "0"
			// before setting it, so setValue sees no change and leaves the box unchecked.
			super.reset();
			this.level = 0;
			
			setDefaultValue("0");
			
			waterView.setImageLevel(this.level);
		}
		
	}
	
	
	
	/**
	 * <p>Minimum score filter.</p>
	 */
	private class ScoreFilter extends BaseFilter{
		
		/**
		 * Minimum-score criterion; its value is an index into ScoreSelection.resourceIds.
		 */
		private final FilterCriterion type = FilterCriterion.AT_LEAST_SCORE; 
		
		private ImageView scoreView;
		private int level;
		
		
		/**
		 * <p>Initialise the filter.</p>
		 */
		protected ScoreFilter(View view) {
			super();
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.filter_fragment_by_score);
			Button btn = (Button)view.findViewById(R.id.filter_fragment_selectScore);
			
			bindCheckBox(checkBox);
			
			btn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					showScoreDialog();					
				}
			});
			
			this.scoreView = (ImageView)view.findViewById(R.id.filter_fragment_scoreimage);
			
			setType(type);
			
			String defaultlevel = getFilterValue(type);
			// Same preset rule as the water filter: a preset ticks the box, and without one the
			// item resets to "0".
			if(defaultlevel != null && ! defaultlevel.equalsIgnoreCase("")){
				setLevelFromValue(defaultlevel);
			}else{
				reset();
			}
			
		}

		
		private void setLevelFromValue(String levelValue){
			
			this.level = NumberParser.parseInt(levelValue);
			setValue(levelValue);
			scoreView.setImageLevel(this.level);
		}
		
		
		private void showScoreDialog(){
			
			// The order of these resource ids fixes what each level index means, for both the
			// wheel and the image.
			int[] ids = ScoreSelection.resourceIds();
			String[] items = new String[ids.length];
			
			for (int i = 0; i < ids.length; i++) {
				items[i] = FilterFragment.this.getString(ids[i]);
			}
			
			showWheel(FilterFragment.this.getActivity(), items, this.level, false);
		}


		@Override
		protected void onValueSelected(String newValue, int newIndex) {
			// The index becomes level, image level and value, ticking the box unless it is 0.
			this.level = newIndex;
			scoreView.setImageLevel(level);
			
			setValue("" + level);
		}
		
		
		@Override
		public void reset() {
			super.reset();
			this.level = 0;
			
			setDefaultValue("0");
			
			scoreView.setImageLevel(this.level);
		}

	}
	
	
	/**
	 * <p>Minimum wind speed filter.</p>
	 * <p>This filter provides a list of wind speeds.</p>
	 */
	private class WindFilter extends BaseFilter{
		
		private final FilterCriterion type = FilterCriterion.AT_LEAST_WIND; 
		
		private TextView windView;
		/**
		 * Wheel index of the selected wind speed, also handed to WindSpeed.setPosition.
		 */
		int speed;
		
		/**
		 * <p>Initialise the filter.</p>
		 */
		protected WindFilter(View view) {
			super();
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.filter_fragment_by_wind);
			Button btn = (Button)view.findViewById(R.id.filter_fragment_selectWind);
			windView = (TextView)view.findViewById(R.id.filter_fragment_wind);
			
			bindCheckBox(checkBox);
			btn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					showWindDialog();					
				}
			});
			
			setType(type);
			
			String defaultValue = getFilterValue(type);
			if(defaultValue != null && ! defaultValue.equalsIgnoreCase("")){
				int levelDefault = NumberParser.parseInt(defaultValue);
				this.setSpeed(levelDefault);
			}else{
				reset();
			}
			
		}
		
		
		/**
		 * Builds a WindSpeed from force zero, moves it to the given position, shows it in the
		 * user's speed unit and stores getPosition as the value, so the value is read back from
		 * WindSpeed rather than taken from the argument.
		 */
		private void setSpeed(int levelDefault) {
			
			speed = levelDefault;
			WindSpeed windSpeed = new WindSpeed(WindSpeed.BeaufortForce.FORCE_0);
			windSpeed.setPosition(speed);
			windView.setText(windSpeed.formatWithUnit(UserPrefs.getInstance(getActivity()).getSpeedUnits()));
			setValue(windSpeed.getPosition() + "");
			
		}
		
		
		protected void showWindDialog(){
			
			// Labels are built in the user's speed unit, and the index chosen among them is what
			// setSpeed receives.
			String[] items = WindSpeed.buildLabels(UserPrefs.getInstance(getActivity()).getSpeedUnits());
			
			showWheel(FilterFragment.this.getActivity(), items, speed, false);
			
		}
		
		
		@Override
		protected void onValueSelected(String newValue, int newIndex){
			setSpeed(newIndex);
		}

		
		@Override
		public void reset(){
			// The default value is the position of force zero, so after a reset, choosing that
			// position again leaves the box unchecked.
			super.reset();
			this.speed = 0;
			WindSpeed windSpeed = new WindSpeed(WindSpeed.BeaufortForce.FORCE_0);
			setDefaultValue(windSpeed.getPosition() + "");
			windView.setText(windSpeed.formatWithUnit(UserPrefs.getInstance(getActivity()).getSpeedUnits()));
		}

	}
	
	
	
	/**
	 * <p>Wind direction filter.</p>
	 * <p>This filter sets a wind direction via a compass rose dialog.</p>
	 */
	private class DirectionFilter extends BaseFilter{

		private final FilterCriterion type = FilterCriterion.MATCH_DIRECTION; 
		
		/**
		 * Current direction; the value is stored as degrees and the compass point derived from
		 * them drives the label and the dialog.
		 */
		private WindDirection direction;
		private TextView directionView;
		
		
		/**
		 * <p>Initialise the filter.</p>
		 */
		protected DirectionFilter(View view) {
			super();
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.filter_fragment_by_direction);
			
			bindCheckBox(checkBox);
			
			Button compassDirection = (Button)view.findViewById(R.id.filter_fragment_selectDirection);
			compassDirection.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					showDirectionDialog();
				}
				
			});
			
			directionView = (TextView)view.findViewById(R.id.filter_fragment_direction);
			setType(type);
			
			String defaultValue = getFilterValue(type);
			// Created before the preset check because both setDirectionFromValue and reset use it.
			direction = new WindDirection(0);
			
			if(defaultValue != null && ! defaultValue.equalsIgnoreCase("")){
				setDirectionFromValue(defaultValue);
			}else{
				reset();
			}
			
		}
		
		
		/**
		 * Sets the compass point from the dialog, stores its degrees as the value (ticking the box
		 * unless it equals the default) and shows the point's label.
		 */
		private void updateDirection(WindDirection.Compass newDirection){
			
			direction.setCompass(newDirection);
			setValue(direction.getDegrees() + "");
			directionView.setText(getString(direction.getCompassLabelRes()));
			
		}
		
		
		/**
		 * The preset string is stored unchanged and only parsed to degrees for the label.
		 */
		private void setDirectionFromValue(String value){
			
			setValue(value);
			direction.setDegrees(NumberParser.parseInt(value));
			directionView.setText(getString(direction.getCompassLabelRes()));
		
		}
		
		
		/**
		 * Starts the compass rose at the current point and applies the choice only on the positive
		 * button; cancel changes nothing.
		 */
		private void showDirectionDialog(){
			
			
			final View dialogView = FilterFragment.this.getActivity().getLayoutInflater().inflate(R.layout.dialog_direction, null);
			final CompassRoseWrapper compassRose = (CompassRoseWrapper)dialogView.findViewById(R.id.dialog_direction_compassRose);

			
			compassRose.setCurrentDirection(direction.getCompass());

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FilterFragment.this.getActivity());
			dialogBuilder.setView(dialogView)
			.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					DirectionFilter.this.updateDirection(compassRose.getCurrentDirection());
				
				}
			})
			.setNegativeButton(R.string.cancel, null);

			dialogBuilder.create().show();
			
		}
		
		
		@Override
		protected void onValueSelected(String newValue, int newIndex){
			// not needed
		}

		
		@Override
		public void reset(){
			
			super.reset();
			// Default of "0" degrees; stored before setDegrees so that the value and the label
			// agree.
			setDefaultValue("0");
			direction.setDegrees(0);
			directionView.setText(getString(direction.getCompassLabelRes()));
		}
		
		
	}
	

	
	/**
	 * <p>Spot filter.</p>
	 * <p>For this filter to work, it needs the chosen spot id.</p>
	 */
	private class SpotFilter extends BaseFilter{
		
		private final FilterCriterion type = FilterCriterion.SPOT; 
		
		private TextView spotNameView;
		
		private LogExtrasDatabase spotRepository;
		private SpotList spotData;

		/**
		 * Selected position in the spot list plus one; 0 means no spot.
		 */
		int spotIndex;
		
		
		/**
		 * <p>Initialise the filter.</p>
		 */
		protected SpotFilter(View view) {
			super();
			// The spot list is read once at construction, with the database opened and closed
			// around the read; later selections use the in-memory list.
			this.spotRepository = LogExtrasDatabase.getInstance(getActivity());
			spotRepository.openReadableDb();
			this.spotData = spotRepository.getSpotList();
			spotRepository.close();
			
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.filter_fragment_by_spot);
			Button btn = (Button)view.findViewById(R.id.filter_fragment_selectSpot);
			spotNameView = (TextView)view.findViewById(R.id.filter_fragment_spotName);
			
			bindCheckBox(checkBox);
			
			
			btn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// A chosen spot reaches this item only through FilterFragment.setSpot, which
					// calls selectSpot.
					if(spotListener != null){
						spotListener.onSpotRequested();
					}
				}
			});
			
			
			setType(type);
			
			String defaultSpot = getFilterValue(type);
			if(defaultSpot != null && ! defaultSpot.equalsIgnoreCase("")){
				setSpotFromValue(defaultSpot);
			}else{
				reset();
			}
			
		}
		
		
		/**
		 * Selects by id and shifts the list index by one. Example: a spot at index 2 gives
		 * spotIndex 3, while any negative index becomes 0 and shows the "select spot" text.
		 */
		private void selectSpot(long spotId){
			
			this.spotData.selectById(spotId);
			
			int ref = this.spotData.getIndex();
			
			// shift the index by one, 0 means no spot is selected
			if(ref >= 0){
				ref+=1;
			}else{
				ref=0;
			}
			
			spotIndex = ref;
			
			spotNameView.setText(ref == 0 ? getString(R.string.select_spot) : (this.spotData.getSelectedLabel() + ", " + this.spotData.getSelectedName()));
			
			// With no spot, the value is the same fixed marker string that reset uses as its
			// default, so after a reset the box is not ticked; otherwise the spot's label becomes
			// the value.
			setValue(ref == 0 ? "\u00a3hd#aj<keryt!" : this.spotData.getSelectedLabel());
		}
		
		
		/**
		 * Matches the preset by name; when selectByName returns false, nothing here changes.
		 */
		private void setSpotFromValue(String defaultSpot){
			
			if(spotData.selectByName(defaultSpot)){
				int ref = spotData.getIndex();

				if(ref >= 0){
					ref+=1;
				}else{
					ref=0;
				}

				spotIndex = ref;
				
				spotNameView.setText(ref == 0 ? getString(R.string.select_spot) : (spotData.getSelectedLabel() + ", " + spotData.getSelectedName()));
				setValue(ref == 0 ? "\u00a3hd#aj<keryt!" : spotData.getSelectedLabel());
			}
			
		}


		@Override
		protected void onValueSelected(String newValue, int newIndex) {
			// not used here
		}
		
		
		@Override
		public void reset() {
			super.reset();
			// The default is the fixed marker string that selectSpot also uses for no selection.
			this.spotIndex = 0;
			
			setDefaultValue("\u00a3hd#aj<keryt!");
			
			spotNameView.setText(R.string.select_spot);
			
		}


	}
	
	/** -------------------------------------------------------------------------------------------
	 * FilterItem base class and interface.
	 */
	
	/**
	 * <p>Most generic interface to access individual filter items.</p>
	 */
	protected interface FilterItem{
		
		/**
		 * <p>Get this filter item's type.</p>
		 */
		public abstract FilterCriterion getType();
		
		/**
		 * <p>Get the current filter value (a string).</p>
		 */
		public abstract String getValue();
		
		/**
		 * <p>Check if this item is a range query.</p>
		 */
		public abstract boolean isRange();
		
		/**
		 * <p>Get this item's type (range start).</p>
		 */
		public abstract FilterCriterion getStartType();

		/**
		 * <p>Get the current filter value of the range start (a string).</p>
		 */
		public abstract String getStartValue();
		/**
		 * <p>Get this item's type (range end).</p>
		 */
		public abstract FilterCriterion getEndType();

		/**
		 * <p>Get the current filter value of the range end (a string).</p>
		 */
		public abstract String getEndValue();

		/**
		 * <p>Check if this item is currently enabled.</p>
		 */
		public abstract boolean isChecked();
		
		/**
		 * <p>Reset the filter to some default state.</p>
		 */
		public abstract void reset();
		
	}
	
	
	/**
	 * <p>Base class for individual FilterItems.</p>
	 * <p>Subclasses must implement onValueSelected().</p>
	 */
	private abstract class BaseFilter implements FilterItem{
		
		/**
		 * Current filter value; null until a subclass sets one.
		 */
		private String value;
		/**
		 * Value that does not count as a change; null until setDefaultValue runs, so any value set
		 * before that ticks the checkbox.
		 */
		private String defaultValue;
		
		/**
		 * Mirrors the checkbox through the listener in bindCheckBox; isChecked reads this flag,
		 * not the widget.
		 */
		private boolean checked;
		private CheckBox checkBox;
		
		/**
		 * Stays null unless a subclass calls setType.
		 */
		private FilterCriterion type = null;
		
		
		/**
		 * Each call parses the "filter" argument anew with LogFilter and looks up a single
		 * criterion; callers treat a null or empty result as no preset.
		 */
		protected String getFilterValue(FilterCriterion type){
			
			Bundle args = FilterFragment.this.getArguments();
			String filterString = "";
			
			if(args != null){
				
				filterString = args.getString("filter");
				
			}
			
			LogFilter filter = new LogFilter(filterString);
			
			return filter.getCriteria().get(type);
			
		}
		
		
		/**
		 * <p>Convenience method for showing a WheelView dialog.</p>
		 */
		protected void showWheelPicker(final Context activity, 
				int theme, int layout, int wheelId, int acceptId, final String[] options, int selectedIndex, final boolean allowNone){
			
			// A plain Dialog with the given theme and content layout; wheelId and acceptId must
			// name views inside that layout.
			final Dialog dialog = new Dialog(activity, theme);
			dialog.setContentView(layout);

			final WheelView wheel = (WheelView) dialog.findViewById(wheelId);
			
			final ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(activity, options);
			
			wheel.setViewAdapter(adapter);
			
			wheel.setCurrentItem(selectedIndex);
			
			Button setBtn = (Button)dialog.findViewById(acceptId);
			setBtn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					
					// The dialog is dismissed before the subclass callback runs.
					dialog.dismiss();
					
					int newIndex = wheel.getCurrentItem();
					
					// With allowNone, index 0 maps to the fixed no-selection marker; every call in
					// this fragment passes false, so subclasses receive the option label and act
					// on the index.
					String newValue = allowNone && newIndex == 0 ? "\u00a3hd#aj<keryt!" : options[newIndex];
					
					onValueSelected(newValue, newIndex);
					
				}
			});
			
			dialog.show();
		}
		
		
		protected void showWheel(Context context, String[] options, int selectedIndex, boolean allowNone){
			
			// Binds the shared wheel layout, wheel view, accept button and dialog theme.
			showWheelPicker(context, R.style.CustomDialogTheme, R.layout.dialog_wheel, R.id.dialog_wheel_wheelView, R.id.dialog_wheel_setButton, options, selectedIndex, allowNone); 
		
		}
		
		
		/** --------------- Base methods ------------------ */
		
		
		@Override
		public FilterCriterion getType(){
			return this.type;
		}
		
		@Override
		public boolean isRange(){
			return false;
		}
		

		@Override
		public FilterCriterion getStartType(){
			return null;
		}
		
		
		@Override
		public String getStartValue(){
			return null;
		}
		
		@Override
		public FilterCriterion getEndType(){
			return null;
		}	
		
		
		@Override
		public String getEndValue(){
			return null;
		}
		
		
		@Override
		public String getValue() {
			return this.value;
		}
		
		@Override
		public boolean isChecked() {
			return this.checked;
		}
		
		@Override
		public void reset(){
			// Requires bindCheckBox to have run. Unchecking also clears checked through the
			// listener; the direct assignment keeps it false regardless.
			this.checkBox.setChecked(false);
			this.checked = false;
		}

		protected abstract void onValueSelected(String newValue, int newIndex);

		protected void bindCheckBox(CheckBox checkBox) {
			this.checkBox = checkBox;
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					checked = isChecked;
				}
			});
		}
		
		
		/**
		 * Precondition: value is non-null. Ticks the checkbox when the value differs from the
		 * default and never unticks it, so returning to the default leaves the box as it was.
		 */
		protected void setValue(String value){
			this.value = value;
			
			if(! value.equals(this.defaultValue)){
				this.checkBox.setChecked(true);
			}

		}
		
		protected void setChecked(boolean checked){
			this.checkBox.setChecked(checked);
		}
		
		protected void setType(FilterCriterion type){
			this.type = type;
		}
		
		/**
		 * The default is stored first, so the setValue call that follows compares equal and does
		 * not tick the box.
		 */
		protected void setDefaultValue(String defaultValue){
			this.defaultValue = defaultValue;
			setValue(this.defaultValue);
		}

	}	

}
