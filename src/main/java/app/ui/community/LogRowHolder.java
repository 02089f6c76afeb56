/*
 * Fills one community list row from a ServerSession: user name, avatar, the session date with a
 * relative time, a line of wind, direction and water labels, and a line for board and sail. bind
 * casts the item and its conditions, so it needs a ServerSession whose conditions are a
 * ConditionsData. recycle does nothing, so the views keep their last values until the next bind.
 */
package app.ui.community;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.UserPrefs;
import app.sync.wind.ConditionsData;
import com.lornerex.data.CalendarDate;
import com.lornerex.data.ServerSession;
import com.lornerex.data.TypedEntry;
import com.lornerex.data.conditions.WaterCondition;
import com.lornerex.data.conditions.WindDirection;
import com.lornerex.data.conditions.WindSpeed;
import com.lornerex.utilities.AvatarImageLoader;
import com.lornerex.utilities.TimeAgo;
import com.lornerex.windsurf.R;

public class LogRowHolder extends ListItemHolder {

    private Context context;

    private ImageView avatarView;

    private TextView nameView;

    private TextView dateView;

    private TextView timeSpanView;

    private TextView extra1View;

    private TextView extra4View;

    private ServerSession log;

    private AvatarImageLoader avatarLoader;

    public LogRowHolder(int type, Context context, View rootView) {
        super(type);
        this.context = context;

        avatarView = (ImageView) rootView.findViewById(R.id.community_row_avatar);
        nameView = (TextView) rootView.findViewById(R.id.community_row_name);
        dateView = (TextView) rootView.findViewById(R.id.community_row_date);
        timeSpanView = (TextView) rootView.findViewById(R.id.community_row_timeSpan);
        extra1View = (TextView) rootView.findViewById(R.id.community_row_extra1);
        extra4View = (TextView) rootView.findViewById(R.id.community_row_extra4);
        avatarLoader = AvatarImageLoader.getInstance(context);
    }

    @Override
    public void recycle() {
    }

    @Override
    public void bind(TypedEntry item) {
        log = (ServerSession) item;
        long dateMillis = log.getDateMillis();

        // With a date of zero or less, both texts stay empty. This also clears a reused row's
        // previous date instead of keeping it.
        String time = "";
        String date = "";
        if (dateMillis > 0) {
            TimeAgo ta = CalendarDate.timeAgo(dateMillis);
            date = new CalendarDate(dateMillis).formatDate(context);
            if (ta.isPast()) {
                // Past times read as amount, unit label and the "ago" string; future ones read as
                // the "in" string, amount and unit label. Every word comes from string resources.
                time = ta.getAmount() + " " + context.getString(ta.getUnit().getLabelRes()) + " " + context.getString(R.string.ago);
            } else {
                time = context.getString(R.string.in) + " " + ta.getAmount() + " " + context.getString(ta.getUnit().getLabelRes());
            }
        }
        timeSpanView.setText(time);
        nameView.setText(log.getUserName());
        dateView.setText(date);
        // A null avatar URL is passed to the loader as an empty string.
        avatarLoader.load(log.getAvatarUrl() != null ? log.getAvatarUrl() : "", avatarView);

        ConditionsData cd = (ConditionsData) log.getConditions();
        WindSpeed wind = new WindSpeed(cd.wind);
        WaterCondition water = new WaterCondition(cd.water);
        WindDirection windDir = new WindDirection(cd.direction);
        // Wind speed is formatted in the user's chosen speed units. Direction and water are turned
        // into labels from their stored integer codes.
        extra1View.setText(wind.formatWithUnit(UserPrefs.getInstance(context).getSpeedUnits()) + ", " + context.getString(windDir.getCompassLabelRes()) + ", " + context.getString(water.getLabelRes()));
        // sail is a float, so it always prints with a decimal point, for example 6.0 for a stored
        // 6.
        extra4View.setText(context.getString(R.string.board) + " " + cd.board + ", " + context.getString(R.string.sail) + " " + cd.sail);
    }

}
