/*
 * Shows a user's spot review row and, for view type -1, allows the text to be edited in place. The
 * toggle switches between a read-only TextView and an EditText. Typing keeps reviewText current.
 * Turning the toggle off stores the text in the bound PhotoRecord and tells the listener, but only
 * when the text differs. bind reloads every view and resets reviewText from the record, dropping
 * unsaved typing.
 */
package app.ui.community;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lornerex.data.CalendarDate;
import com.lornerex.data.PhotoRecord;
import com.lornerex.data.TypedEntry;
import com.lornerex.utilities.AvatarImageLoader;
import com.lornerex.utilities.TimeAgo;
import com.lornerex.windsurf.R;

public class SpotReviewHolder extends ListItemHolder {

    private Context context;

    private ImageView avatarView;

    private AvatarImageLoader avatarLoader;

    private TextView nameView;

    private TextView locationView;

    private TextView spotNameView;

    private TextView logNumView;

    private TextView lastLogView;

    private ToggleButton editToggle;

    private TextView reviewView;

    private EditText reviewEdit;

    private PhotoRecord review;

    private String reviewText;

    private ReviewChangeListener listener;

    public SpotReviewHolder(int type, Context context, View rootView) {
        super(type);
        this.context = context;

        avatarView = (ImageView) rootView.findViewById(R.id.community_spot_review_avatar);
        avatarLoader = AvatarImageLoader.getInstance(context);
        nameView = (TextView) rootView.findViewById(R.id.community_spot_review_name);
        locationView = (TextView) rootView.findViewById(R.id.community_spot_review_location);
        spotNameView = (TextView) rootView.findViewById(R.id.community_spot_review_spot_name);
        logNumView = (TextView) rootView.findViewById(R.id.community_spot_review_log_num);
        lastLogView = (TextView) rootView.findViewById(R.id.community_spot_review_last_log);
        editToggle = (ToggleButton) rootView.findViewById(R.id.community_spot_review_edit_btn);
        // Only view type -1 makes the toggle visible here; for any other type it keeps whatever
        // visibility the layout gives it.
        if (-1 == type) {
            editToggle.setVisibility(View.VISIBLE);
        }
        // setChecked(false) runs before the listener is attached, so it cannot trigger
        // updateEditMode or the save check while review is still null.
        editToggle.setChecked(false);
        editToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateEditMode(isChecked);

                // A save happens only when edit mode is switched off, a listener is set, and the
                // typed text differs from the stored review. Unchanged text sends nothing.
                if (!isChecked && listener != null && !reviewText.equals(review.getReview())) {
                    review.setReview(reviewText);
                    listener.onReviewChanged(review);
                }
            }
        });
        reviewView = (TextView) rootView.findViewById(R.id.community_spot_review_review);
        reviewEdit = (EditText) rootView.findViewById(R.id.community_spot_review_edit_review);
        reviewEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                 /*do nothing*/
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke updates reviewText. bind's reviewEdit.setText also arrives here,
                // carrying the value bind has just loaded.
                reviewText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                /*do nothing*/
            }
        });
        // Applies the unchecked state and shows the read-only view. reviewText is null before the
        // first bind, so the view displays as empty.
        updateEditMode(editToggle.isChecked());
    }

    /**
     * Shows the read-only text when editing is off or the type is 1, and the edit box only when
     * editing is on and the type is -1. With editing on and any other type, neither branch runs
     * and visibility stays as it was. Going read-only copies reviewText into the view, so the
     * typed text appears even if it was not saved.
     */
    private void updateEditMode(boolean mode) {
        if (!mode || 1 == getViewType()) {
            reviewView.setVisibility(View.VISIBLE);
            reviewView.setText(reviewText);
            reviewEdit.setVisibility(View.GONE);
        }
        if (mode && -1 == getViewType()) {
            reviewView.setVisibility(View.GONE);
            reviewEdit.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void recycle() {
    }

    public void setListener(ReviewChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void bind(TypedEntry item) {
        review = (PhotoRecord) item;

        // A null avatar URL is passed to the loader as an empty string.
        avatarLoader.load(review.getAvatarUrl() != null ? review.getAvatarUrl() : "", avatarView);
        nameView.setText(review.getName());
        locationView.setText(review.getLocation());
        spotNameView.setText(review.getSpotName());
        logNumView.setText(review.getLogNum() + " ");

        // Resetting reviewText to the stored review discards unsaved edits from the previous item.
        // bind does not touch the toggle, so a row left in edit mode stays in edit mode.
        reviewText = review.getReview();
        reviewView.setText(review.getReview());
        reviewEdit.setText(review.getReview());

        String time = "";
        // A last-log time of zero or less leaves the time empty, so the view shows only the
        // leading space.
        if (review.getLastLogTime() > 0) {
            TimeAgo ta = CalendarDate.timeAgo(review.getLastLogTime());
            if (ta.isPast()) {
                time = ta.getAmount() + " " + context.getString(ta.getUnit().getLabelRes()) + " " + context.getString(R.string.ago);
            } else {
                time = context.getString(R.string.in) + " " + ta.getAmount() + " " + context.getString(ta.getUnit().getLabelRes());
            }
        }
        lastLogView.setText(" " + time);
    }

    public interface ReviewChangeListener {

        void onReviewChanged(PhotoRecord item);

    }

}
