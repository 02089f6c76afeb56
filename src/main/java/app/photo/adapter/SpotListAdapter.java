/*
 * Binds spot rows for a list through BaseRowAdapter with separate first, middle and last row
 * layouts, using a SpotViewHolder for each row. The second text line shows the distance from a
 * given position when one was passed, otherwise the time since or until the last visit. Every item
 * must be a Spot, since bind casts each one.
 */
package app.photo.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.community.RowViewHolder;

import com.lornerex.data.CalendarDate;
import com.lornerex.data.GeoPoint;
import com.lornerex.data.Identifiable;
import com.lornerex.data.Spot;
import com.lornerex.utilities.TimeAgo;
import com.lornerex.windsurf.R;

import java.util.ArrayList;

public class SpotListAdapter extends BaseRowAdapter<Identifiable> {
	
	/**
	 * Null when no position was given, which makes bind show time text instead of distance.
	 */
	GeoPoint location;
	
	public SpotListAdapter(Context context, ArrayList<Identifiable> spots) {
		super(context, R.layout.spot_row_first, R.layout.spot_row_middle, R.layout.spot_row_last, spots);
		this.location = null;
	}
	
	public SpotListAdapter(Context context, ArrayList<Identifiable> spots, GeoPoint position) {
		super(context, R.layout.spot_row_first, R.layout.spot_row_middle, R.layout.spot_row_last, spots);
		this.location = position;
	}
	
	private class SpotViewHolder implements RowViewHolder {
		TextView nameView;
        TextView lastDateView;
        TextView timeSpanView;
        TextView sessionsView;
        ImageView privateView;
		
		@Override
    	public void setTargetView(View v) {
    		lastDateView = (TextView)v.findViewById(R.id.spot_row_lastDate);
            nameView = (TextView) v.findViewById(R.id.spot_row_name);
            sessionsView = (TextView) v.findViewById(R.id.spot_row_sessions);
            timeSpanView = (TextView) v.findViewById(R.id.spot_row_timeSpan);
            privateView = (ImageView) v.findViewById(R.id.spot_row_private); 
    	}
		
		@Override
		public void bind(Identifiable spot) {
    		long date = ((Spot)spot).getLastVisit();
    		
    		// Stays empty when there is no location and no positive last-visit date.
    		String timeSpan = "";
    		
    		if (location != null) {
    			// The distance is truncated to whole kilometres, e.g. 2,750 m gives 2.75, shown as
    			// "2km" followed by the away string.
    			double dmeters = GeoPoint.distanceMeters(location.latitude, location.longitude, ((Spot)spot).getLatitude(), ((Spot)spot).getLongitude());
    			timeSpan = ((int)(dmeters / 1000)) + "km " + context.getString(R.string.away) ;
    		} 
    		else if (date > 0) {
    			// A past visit reads as amount, unit, then the ago string; a future one reads as
    			// the in string, then amount and unit.
    			TimeAgo time =  CalendarDate.timeAgo(date);
    			timeSpan = "";
    			if (time.isPast()) timeSpan +=  time.getAmount() + " " + context.getString(time.getUnit().getLabelRes()) + " " + context.getString(R.string.ago);
    			else timeSpan += context.getString(R.string.in) + " " + time.getAmount() + " " + context.getString(time.getUnit().getLabelRes());
    		} 
    		
    		// A date of zero or less shows the never string.
    		lastDateView.setText(date > 0 ? CalendarDate.formatMillis(date, context) : context.getString(R.string.never));   
    		timeSpanView.setText(timeSpan);
    		nameView.setText(((Spot)spot).getName() + ", " + ((Spot)spot).getAddress());
    		sessionsView.setText(""+((Spot)spot).getSessionCount());
    		// INVISIBLE rather than GONE keeps the icon's space, so public and private rows line
    		// up.
    		if (!((Spot)spot).isPrivate()) privateView.setVisibility(View.INVISIBLE);
    		else  privateView.setVisibility(View.VISIBLE);
    		
    	}
    };

	@Override
	RowViewHolder createViewHolder() {
		return new SpotViewHolder();
	}	
}
