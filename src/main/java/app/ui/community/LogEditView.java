/*
 * Binds one log entry to an edit form. refresh copies the entry's fields into the widgets.
 * bindListeners wires the date, length and score pickers plus the comment and private controls,
 * and each edit writes back into the entry and notifies the activity, which must implement
 * OnLogChangedListener. Gallery photo actions go to an optional listener and spot clicks to an
 * optional spot listener. unbind removes only the comment watcher.
 */
package app.ui.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.photo.adapter.PhotoPagerAdapter;
import com.rallevex.customwidgetslibrary.WheelView;
import com.rallevex.customwidgetslibrary.adapters.ArrayWheelAdapter;
import com.lornerex.data.CalendarDate;
import com.lornerex.data.Length;
import com.lornerex.data.LogEntry;
import com.lornerex.data.Positioned;
import com.lornerex.data.ScoreSelection;
import com.lornerex.utilities.UiUtils;
import com.lornerex.widgets.DatePickerDialog;
import com.lornerex.windsurf.R;

public class LogEditView implements PhotoPagerAdapter.OnPhotoActionListener {

    private Context context;

    private LayoutInflater inflater;

    private TextView dateView;

    private Button dateButton;

    private TextView spotView;

    private Button spotButton;

    private ProgressBar progressBar;

    private TextView lengthView;

    private Button lengthButton;

    private TextView scoreView;

    private Button scoreButton;

    private ImageView scoreImage;

    private EditText commentEdit;

    private CheckBox privateCheck;

    private ViewPager gallery;

    private LogEntry log;

    private OnLogChangedListener logChangedListener;

    private PhotoPagerAdapter.OnPhotoActionListener listener;

    private AlertDialog.Builder dialogBuilder;

    private OnSpotClickListener spotListener;

    /**
     * Writes every change in the comment box back to the entry and notifies the activity. setText
     * also triggers it, so calling refresh while this watcher is attached reports the comment as
     * changed.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            /*do nothing*/
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            /*do nothing*/
        }

        @Override
        public void afterTextChanged(Editable s) {
            log.setComment(s.toString());
            logChangedListener.onLogChanged(log);
        }
    };

    /**
     * The activity doubles as the change listener. A context that does not implement
     * OnLogChangedListener fails here at construction, with a message naming that context.
     */
    public LogEditView(Activity context, LogEntry item, View rootView) {
        try {
            logChangedListener = (OnLogChangedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnLogChangedListener");
        }

        this.log = item;
        this.context = context;
        dialogBuilder = new AlertDialog.Builder(context);

        inflater = context.getLayoutInflater();
        dateView = (TextView) rootView.findViewById(R.id.log_edit_date_textView);
        dateButton = (Button) rootView.findViewById(R.id.log_edit_date_button);
        spotView = (TextView) rootView.findViewById(R.id.log_edit_spot_textView);
        spotButton = (Button) rootView.findViewById(R.id.log_edit_spot_button);
        progressBar = (ProgressBar) rootView.findViewById(R.id.log_edit_fixing);
        lengthView = (TextView) rootView.findViewById(R.id.log_edit_length_textView);
        lengthButton = (Button) rootView.findViewById(R.id.log_edit_length_button);
        scoreView = (TextView) rootView.findViewById(R.id.log_edit_score_textView);
        scoreButton = (Button) rootView.findViewById(R.id.log_edit_score_button);
        scoreImage = (ImageView) rootView.findViewById(R.id.log_edit_score_imageView);
        commentEdit = (EditText) rootView.findViewById(R.id.log_edit_comment_editText);
        privateCheck = (CheckBox) rootView.findViewById(R.id.log_edit_isPrivate);
        // Views are only looked up here; nothing is displayed until refresh runs, and nothing
        // reacts to input until bindListeners runs.
        gallery = (ViewPager) rootView.findViewById(R.id.log_edit_gallery_item);
    }

    public interface OnSpotClickListener {

        void onSpotClick();

    }

    public interface OnLogChangedListener {

        void onLogChanged(LogEntry item);

    }

    private void showDatePicker() {
        int year = log.getDate().getYear();
        int month = log.getDate().getMonth();
        int day = log.getDate().getDayOfMonth();
        DatePickerDialog d = new DatePickerDialog(context, R.style.CustomDialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(Dialog view, int selectedYear, int selectedMonth, int selectedDay) {
                CalendarDate date = new CalendarDate();
                date.setDayOfMonth(selectedDay);
                date.setMonth(selectedMonth);
                date.setYear(selectedYear);

                // A chosen date later than the one the no-argument CalendarDate builds is replaced
                // by that date, with a toast, rather than being refused.
                CalendarDate today = new CalendarDate();
                //don't allow future dates to be set
                if (today.getTimeMillis() < date.getTimeMillis()) {
                    UiUtils.showShortToastRes(context, R.string.date_cannot_be_in_the_future);
                    date = today;
                }

                // The date is set before notifying, so the listener receives the updated entry.
                // refresh redraws every field, not only the date.
                log.setDate(date.getYear(), date.getMonth(), date.getDayOfMonth());
                refresh();
                logChangedListener.onLogChanged(log);
            }
        }, year, month, day);
        d.show();
    }

    private void showLengthPicker() {
        // Length and score both use the wheel dialog, passing the entry's own object as the
        // Positioned value that the wheel reads and writes.
        showWheel(context, Length.LABELS, log.getLength());
    }

    protected void onSpotButtonClicked() {
        if (spotListener != null) {
            spotListener.onSpotClick();
        }
    }

    private void showScorePicker() {
        // Score labels are stored as resource ids, so they are resolved to strings first, because
        // the wheel adapter takes a String array.
        showWheel(context, resolveStrings(context, ScoreSelection.resourceIds()), log.getScore());
    }

    /**
     * The wheel opens at the current position, and only the set button commits. Any other way of
     * closing the dialog leaves the entry unchanged. The wheel index is stored directly as the
     * position, so stringArray must be ordered by position.
     */
    protected void showWheelDialog(Context context, int theme, int layoutId, int wheelViewId, int buttonId, String[] stringArray, final Positioned positioned) {

        final Dialog wheelDialog = new Dialog(context, theme);
        wheelDialog.setContentView(layoutId);
        final WheelView wheel = (WheelView) wheelDialog.findViewById(wheelViewId);
        wheel.setViewAdapter(new ArrayWheelAdapter<>(context, stringArray));
        wheel.setCurrentItem(positioned.getPosition());
        ((Button) wheelDialog.findViewById(buttonId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wheelDialog.dismiss();
                positioned.setPosition(wheel.getCurrentItem());
                refresh();
                notifyLogChanged(log);
            }
        });
        wheelDialog.show();
    }

    protected void showWheel(Context context, String[] values, Positioned pos) {
        showWheelDialog(context, R.style.CustomDialogTheme, R.layout.dialog_wheel, R.id.dialog_wheel_wheelView, R.id.dialog_wheel_setButton, values, pos);
    }

    public void setListener(PhotoPagerAdapter.OnPhotoActionListener listener) {
        this.listener = listener;
    }

    public void setSpotListener(OnSpotClickListener listener) {
        this.spotListener = listener;
    }

    protected void notifyLogChanged(LogEntry item) {
        logChangedListener.onLogChanged(item);
    }

    /**
     * Resolves the ids in order, so result[i] is the text of ids[i]. An empty array gives an empty
     * array.
     */
    protected String[] resolveStrings(Context context, int[] ids) {
        String[] result = new String[ids.length];
        for(int i = 0; i<ids.length; i++) {
            result[i] = context.getString(ids[i]);
        }
        return result;
    }

    /**
     * Rebuilds every view, including a new gallery adapter, on each call. If bindListeners has
     * already run, the comment setText fires the watcher, so the activity is notified during the
     * refresh itself.
     */
    public void refresh() {
        dateView.setText(log.getDate().formatDate(context));
        long spotId = log.getSpot().getId();
        // A negative spot id means no spot has been chosen yet. Otherwise the text is the spot
        // name, a comma and a space, then the address.
        String name = spotId < 0 ? context.getString(R.string.select_or_create_spot) : log.getSpot().getName() + ", " + log.getSpot().getAddress();
        spotView.setText(name);
        lengthView.setText(log.getLength().getLabel());
        scoreView.setText(context.getString(log.getScore().getLabelResource()));
        // The score position doubles as the image level, so the drawable's levels must line up
        // with the score positions.
        scoreImage.setImageLevel(log.getScore().getPosition());
        commentEdit.setText(log.getComment().getText());
        // The checkbox mirrors isPrivate, and toggling it calls setPrivate. setChecked fires the
        // bound listener only if the state changes.
        privateCheck.setChecked(log.isPrivate());

        // Passing this view as the adapter's listener routes photo actions through the forwarding
        // methods below to the listener set by setListener.
        PhotoPagerAdapter adapter = new PhotoPagerAdapter(context, log.getPhotoLogs(), true, LogEditView.this);
        gallery.setAdapter(adapter);
    }

    /**
     * Photo actions, like the add and click actions below, are dropped while no listener is set.
     */
    @Override
    public void onDeleteClick(int index) {
        if (listener != null) {
            listener.onDeleteClick(index);
        }
    }

    @Override
    public void onAddClick() {
        if (listener != null) {
            listener.onAddClick();
        }
    }

    /**
     * Only swaps the entry: the views keep showing the old data until refresh. The watcher and
     * checkbox write to the new entry from this point on.
     */
    public void setLog(LogEntry item) {
        this.log = item;
    }

    protected AlertDialog.Builder getDialogBuilder() {
        return dialogBuilder;
    }

    @Override
    public void onPhotoClick(int index) {
        if (listener != null) {
            listener.onPhotoClick(index);
        }
    }

    protected Context getContext() {
        return context;
    }

    protected LayoutInflater getInflater() {
        return inflater;
    }

    /**
     * INVISIBLE keeps the bar's space in the layout, so the form does not shift when it hides.
     */
    public void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Removes only the comment watcher; the button and checkbox listeners stay attached. Calling
     * bindListeners again without unbind first adds a second watcher.
     */
    public void unbind() {
        commentEdit.removeTextChangedListener(textWatcher);
    }

    public void bindListeners() {
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        spotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSpotButtonClicked();
            }
        });
        lengthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLengthPicker();
            }
        });
        scoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScorePicker();
            }
        });
        commentEdit.addTextChangedListener(textWatcher);
        // Unlike the pickers, this path does not call refresh, since the checkbox already shows
        // the new state.
        privateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                log.setPrivate(isChecked);
                notifyLogChanged(log);
            }
        });
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

}
