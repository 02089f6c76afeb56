/*
 * Fills the read-only log screen from a LogEntry. The constructor looks up every view once from
 * the root. bind then writes the log's date, spot, length, score, comment, conditions, private
 * mark and photos into those views. setListener must come before bind, because bind hands the
 * current photo listener to a new PhotoPagerAdapter, and a later setListener never reaches that
 * adapter.
 */
package app.core.ui.log;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.core.ui.options.OptionsMenuListener;
import app.photo.adapter.PhotoPagerAdapter;

import com.lornerex.data.LogEntry;
import com.lornerex.windsurf.R;

/**
 * Shows a log read-only in the log_view_fragment layout. A tap on the spot opens it for editing.
 */
public class LogViewHelper {

    private TextView dateView;
    private TextView spotView;
    private TextView lengthView;
    private TextView scoreView;
    private ImageView scoreImage;
    private TextView commentView;
    private TextView conditionsView;
    private ImageView privateView;
    private ViewPager gallery;
    private OptionsMenuListener menuListener;
    private PhotoPagerAdapter.OnPhotoActionListener listener;

    /**
     * All views are looked up from rootView here and reused by every later bind or showNewLog. An
     * id missing from the layout leaves a null field that fails at first use.
     */
    public LogViewHelper(View rootView, OptionsMenuListener menuListener) {
        this.menuListener = menuListener;
        dateView = (TextView) rootView.findViewById(R.id.log_view_date);
        spotView = (TextView) rootView.findViewById(R.id.log_view_spot);
        lengthView = (TextView) rootView.findViewById(R.id.log_view_length);
        scoreView = (TextView) rootView.findViewById(R.id.log_view_score);
        scoreImage = (ImageView) rootView.findViewById(R.id.log_view_score_image);
        commentView = (TextView) rootView.findViewById(R.id.log_view_comment);
        conditionsView = (TextView) rootView.findViewById(R.id.log_view_conditions);
        privateView = (ImageView) rootView.findViewById(R.id.log_view_private);
        gallery = (ViewPager) rootView.findViewById(R.id.log_view_gallery);
    }

    public void setListener(PhotoPagerAdapter.OnPhotoActionListener listener) {
        this.listener = listener;
    }

    /**
     * Empties the fields for a log not yet saved.
     */
    public void showNewLog() {
        // Only these six texts and the private icon are reset. The score image, the gallery
        // adapter and the spot's click listener keep whatever an earlier bind set.
        for (TextView view : new TextView[] {dateView, spotView, lengthView, scoreView, commentView, conditionsView}) {
            view.setText("");
        }
        // INVISIBLE keeps the icon's space in the layout, unlike GONE, so the rows do not shift
        // between logs.
        privateView.setVisibility(View.INVISIBLE);
    }

    public void bind(final LogEntry log, Context context) {
        dateView.setText(log.getDate().formatDate(context));
        spotView.setText(log.getSpot().getName() + ", " + log.getSpot().getAddress());
        // The listener captures this log, so each bind replaces the previous listener and a tap
        // always opens the spot of the log bound last.
        spotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuListener.openSpotEdit(log.getSpot().getId());
            }
        });
        lengthView.setText(log.getLength().getLabel());
        scoreView.setText(context.getString(log.getScore().getLabelResource()));
        // The score's position becomes the drawable level, and the image's drawable chooses what
        // to draw by that level.
        scoreImage.setImageLevel(log.getScore().getPosition());
        commentView.setText(log.getComment().getText());
        conditionsView.setText(log.getDescription().describe(context));
        // The private flag of a log is kept as its synced flag.
        privateView.setVisibility(log.isPrivate() ? View.VISIBLE : View.INVISIBLE);
        // A new adapter is set on every bind, which drops the pages of the previous log.
        gallery.setAdapter(new PhotoPagerAdapter(context, log.getPhotoLogs(), false, listener));
    }
}
