/*
 * Lists activity-session log entries with the base adapter's first, middle and last row layouts,
 * and supports text filtering. The filter reads the full item list, keeps the entries a LogFilter
 * built from the constraint matches, and publishes them as the visible items; each row's holder
 * then shows the entry's date, how long ago or ahead it is, its spot and score, and private and
 * photo icons.
 */
package app.photo.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornerex.data.CalendarDate;
import com.lornerex.data.Identifiable;
import com.lornerex.data.LogEntry;
import com.lornerex.utilities.TimeAgo;
import com.lornerex.windsurf.R;

import app.ui.community.RowViewHolder;

import java.util.ArrayList;

/**
 * Adapter for a log of activity sessions
 */
public class LogRowAdapter extends BaseRowAdapter<Identifiable> implements Filterable {

    private Filter filter;

    public LogRowAdapter(Context ctxt, ArrayList<Identifiable> list) {
        super(ctxt, R.layout.log_row_first, R.layout.log_row_middle, R.layout.log_row_last, list);
    }

    @Override
    public Filter getFilter() {
        // The filter field is returned only when set; otherwise a new LogFilter is built, reading
        // the item list current at that moment.
        return (filter == null) ? new LogFilter() : filter;
    }

    private class LogFilter extends Filter {

        ArrayList<Identifiable> list = getItems();

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            com.lornerex.utilities.LogFilter filter = new com.lornerex.utilities.LogFilter((String) constraint);
            // With no criteria the full list itself is returned rather than a copy, so every item
            // becomes visible again.
            if (filter.getCriteria().isEmpty()) {
                synchronized (list) {
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                ArrayList<Identifiable> cpy = new ArrayList<Identifiable>();
                // Matching items are copied in their original order; with no match the result is
                // an empty list.
                for (Identifiable item : list) {
                    if (filter.matches(item)) {
                        cpy.add(item);
                    }
                }
                results.values = cpy;
                results.count = cpy.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            setVisibleItems((ArrayList) results.values);
            // An empty result invalidates the data set instead of just reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    @Override
    RowViewHolder createViewHolder() {
        return new LogRowViewHolder();
    }

    /**
     * Holds references to views
     */
    private class LogRowViewHolder implements RowViewHolder {

        TextView dateView;
        TextView timeSpanView;
        TextView whereView;
        ImageView scoreIcon;
        ImageView privateIcon;
        ImageView pictureIcon;

        @Override
        public void setTargetView(View rootView) {
            dateView = (TextView) rootView.findViewById(R.id.log_row_date);
            whereView = (TextView) rootView.findViewById(R.id.log_row_where);
            scoreIcon = (ImageView) rootView.findViewById(R.id.log_row_score);
            timeSpanView = (TextView) rootView.findViewById(R.id.log_row_timeSpan);
            privateIcon = (ImageView) rootView.findViewById(R.id.log_row_privateIcon);
            pictureIcon = (ImageView) rootView.findViewById(R.id.log_row_pictureIcon);
        }

        @Override
        public void bind(Identifiable id) {
            LogEntry entry = (LogEntry) id;
            long dateMillis = entry.getDateMillis();
            TimeAgo timeAgo = CalendarDate.timeAgo(dateMillis);
            // A past time reads as amount, unit label and the ago string; a future one puts the in
            // string first, so three units ahead gives the in string, 3, then the unit label.
            String summary = timeAgo.isPast() ? (timeAgo.getAmount() + " " + context.getString(timeAgo.getUnit().getLabelRes())
                    + " " + context.getString(R.string.ago)) : (context.getString(R.string.in) + " "
                    + timeAgo.getAmount() + " " + context.getString(timeAgo.getUnit().getLabelRes()));
            timeSpanView.setText(summary);
            dateView.setText(CalendarDate.formatMillis(dateMillis, context));
            whereView.setText(entry.getSpot().getName() + ", " + entry.getSpot().getAddress());
            // The score's position is used as the image level, selecting which score image is
            // shown.
            scoreIcon.setImageLevel(entry.getScore().getPosition());
            // The private icon is hidden only when neither the entry nor its spot is private.
            if (!entry.isPrivate() && !entry.getSpot().isPrivate()) {
                // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or
                // not the icon shows.
                privateIcon.setVisibility(View.INVISIBLE);
            } else {
                privateIcon.setVisibility(View.VISIBLE);
            }
            if (entry.hasPhotos()) {
                pictureIcon.setVisibility(View.VISIBLE);
            } else {
                pictureIcon.setVisibility(View.INVISIBLE);
            }
        }
    }
}
