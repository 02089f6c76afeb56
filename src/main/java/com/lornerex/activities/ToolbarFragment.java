/*
 * Builds a toolbar whose set of buttons depends on a mode, read from the "type" argument or, when
 * there are no arguments, from the fragment tag. Every button click, a title tap and the back
 * button are forwarded as a ToolbarAction to the host activity, which onAttach requires to
 * implement ToolbarListener. Visibility, title, filter and map state are kept in fields, so
 * setters called before the view exists still take effect when onCreateView builds the buttons.
 * Button references stay null until their add method runs, which is why each setter checks for
 * null. onAttach must run before onCreateView because it prepares the shared layout params and
 * margin.
 */
package com.lornerex.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornerex.windsurf.R;

/**
 * Shared toolbar across all screens.
 */

public class ToolbarFragment extends androidx.fragment.app.Fragment {

    /**
     * FILTER_ON and FILTER_OFF come from the same button and are chosen by the current filterOn
     * state; BACK comes from both the title and the back button.
     */
    protected enum ToolbarAction {
        ADD, EDIT, BACK, SHOW_MAP, SHOW_LIST, SHARE, SAVE, DELETE,
        SORT, FILTER_ON, FILTER_OFF, RESET_FILTER, APPLY_FILTER, REFRESH, NAVIGATE
    }

    /**
     * Only the buttons the current mode adds are ever created; the rest stay null.
     */
    private Button addButton, editButton, mapToggleButton, shareButton,
            saveButton, sortButton, backButton, filterButton,
            navigateButton, deleteButton, applyFilterButton,
            resetFilterButton;
    private TextView titleView;
    private TextView counterView;

    /**
     * Each flag defaults to true and is applied again when its button is created, so a setter call
     * made before onCreateView is not lost.
     */
    private boolean addVisible = true;
    private boolean deleteVisible = true;
    private boolean editVisible = true;
    private boolean filterVisible = true;
    private boolean saveVisible = true;
    private boolean showMap = true;
    private boolean shareVisible = true;
    private boolean sortVisible = true;

    private boolean isLandscape;
    private boolean filterOn = false;
    /**
     * Pixel size read in onAttach and used both for button padding and for the margins in
     * buttonLayoutParams.
     */
    private int margin;

    // whenever any button is pushed, we broadcast a ToolbarAction enumeration item
    public interface ToolbarListener {
        void onToolbarAction(ToolbarAction toolbarAction);
    }

    /**
     * Kept so that a title set before the view is built can be shown once titleView exists.
     */
    private CharSequence title = "";
    private ToolbarListener listener;

    /**
     * One instance is shared by every button and created in onAttach, so buttons must not be
     * created before the fragment is attached.
     */
    private LinearLayout.LayoutParams buttonLayoutParams;

    /**
     * Buttons appear in the layout in the order their add methods are called.
     */
    private Button createButton(int id, LinearLayout layout) {
        Button button = new Button(getActivity());
        applyLayoutParams(button);
        setImage(button, id);
        layout.addView(button);
        return button;
    }

    /**
     * The placeholder images carry no symbol, so a button shows its image's name too.
     */
    private void setImage(Button button, int id) {
        button.setBackgroundResource(id);
        // The label is the drawable's entry name with its first three characters removed and
        // underscores turned into spaces. Example: R.drawable.tb_show_map gives "tb_show_map",
        // then "show_map", then "show map".
        button.setText(getResources().getResourceEntryName(id).substring(3).replace('_', ' '));
        button.setTextSize(9);
        button.setTextColor(getResources().getColorStateList(R.color.tb_text));
        button.setAllCaps(false);
        button.setPadding(margin, 0, margin, 0);
    }

    private Button applyLayoutParams(Button button) {
        button.setLayoutParams(buttonLayoutParams);
        return button;
    }

    private void addAddButton(LinearLayout layout) {
        addButton = createButton(R.drawable.tb_add, layout);
        // Applies any visibility set before the button existed.
        setAddVisible(addVisible);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToolbarAction(ToolbarAction.ADD);
            }
        });
    }

    private void addApplyFilterButton(LinearLayout layout) {
        applyFilterButton = createButton(R.drawable.tb_apply_filter, layout);
        applyFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToolbarAction(ToolbarAction.APPLY_FILTER);
            }
        });
    }

    private void addDeleteButton(LinearLayout layout) {
        deleteButton = createButton(R.drawable.tb_delete, layout);
        setDeleteVisible(deleteVisible);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToolbarAction(ToolbarAction.DELETE);
            }
        });
    }

    private void addEditButton(LinearLayout layout) {
        editButton = createButton(R.drawable.tb_edit, layout);
        setEditVisible(editVisible);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToolbarAction(ToolbarAction.EDIT);
            }
        });
    }

    private void addFilterButton(LinearLayout layout) {
        // Built without createButton because its image depends on filterOn at creation time.
        filterButton = new Button(getActivity());
        applyLayoutParams(filterButton);
        setImage(filterButton, filterOn ? R.drawable.tb_filter_on : R.drawable.tb_filter_off);
        layout.addView(filterButton);
        setFilterVisible(filterVisible);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action reflects the current state: while the filter is on, a click asks to
                // turn it off.
                listener.onToolbarAction(filterOn ? ToolbarAction.FILTER_OFF : ToolbarAction.FILTER_ON);
            }
        });
    }

    private void addShowListButton(LinearLayout layout) {
        // Not stored in a field, so no setter can change this button later.
        Button button = createButton(R.drawable.tb_show_list, layout);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToolbarAction(ToolbarAction.SHOW_LIST);
            }
        });
    }

    private void addMapToggleButton(LinearLayout layout) {
        mapToggleButton = new Button(getActivity());
        applyLayoutParams(mapToggleButton);
        setImage(mapToggleButton, showMap ? R.drawable.tb_show_map : R.drawable.tb_show_list);
        layout.addView(mapToggleButton);
        mapToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showMap true shows the map image and sends SHOW_MAP; false shows the list image
                // and sends SHOW_LIST.
                listener.onToolbarAction(showMap ? ToolbarAction.SHOW_MAP : ToolbarAction.SHOW_LIST);
            }
        });
    }

    private void addNavigateButton(LinearLayout layout) {
        // No visibility flag is kept for this button; only setNavigateVisible after creation
        // changes it.
        navigateButton = createButton(R.drawable.tb_navigate_to, layout);
        navigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToolbarAction(ToolbarAction.NAVIGATE);
            }
        });
    }

    private void addRefreshButton(LinearLayout layout) {
        Button button = createButton(R.drawable.tb_refresh, layout);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                listener.onToolbarAction(ToolbarAction.REFRESH);
            }
        });
    }

    private void addResetFilterButton(LinearLayout layout) {
        resetFilterButton = createButton(R.drawable.tb_reset_filter, layout);
        resetFilterButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                listener.onToolbarAction(ToolbarAction.RESET_FILTER);
            }
        });
    }

    private void addSaveButton(LinearLayout layout) {
        saveButton = createButton(R.drawable.tb_save, layout);
        setSaveVisible(saveVisible);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToolbarAction(ToolbarAction.SAVE);
            }
        });
    }

    private void addShareButton(LinearLayout layout) {
        shareButton = createButton(R.drawable.tb_share, layout);
        setShareVisible(shareVisible);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToolbarAction(ToolbarAction.SHARE);
            }
        });
    }

    private void addSortButton(LinearLayout layout) {
        sortButton = createButton(R.drawable.tb_sort, layout);
        setSortVisible(sortVisible);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToolbarAction(ToolbarAction.SORT);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // type stays null unless the arguments or the tag supply a mode.
        View view = inflater.inflate(R.layout.toolbar_fragment, container, false);ToolbarMode type = null;
        isLandscape = false;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        }
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.toolbar_buttons);

        Bundle bundle = getArguments();
        String tag = getTag();
        // A "type" argument takes priority over the tag; the tag strings match the ToolbarMode
        // constant names.
        if (bundle != null) {
            type = (ToolbarMode) bundle.getSerializable("type");
        } else {
            if (tag.equals("LIST_SPOT")) {
                type = ToolbarMode.LIST_SPOT;
            } else if (tag.equals("LIST_LOG")) {
                type = ToolbarMode.LIST_LOG;
            } else if (tag.equals("VIEW")) {
                type = ToolbarMode.VIEW;
            } else if (tag.equals("EDIT")) {
                type = ToolbarMode.EDIT;
            } else if (tag.equals("FILTER")) {
                type = ToolbarMode.FILTER;
            } else if (tag.equals("VIEW_MAP")) {
                type = ToolbarMode.VIEW_MAP;
            } else if (tag.equals("STATS")) {
                type = ToolbarMode.STATS;
            } else if (tag.equals("COMMUNITY_LOGS")) {
                type = ToolbarMode.COMMUNITY_LOGS;
            } else if (tag.equals("COMMUNITY_SPOTS")) {
                type = ToolbarMode.COMMUNITY_SPOTS;
            } else if (tag.equals("INFO")) {
                type = ToolbarMode.INFO;
            } else if (tag.equals("SETTINGS")) {
                type = ToolbarMode.SETTINGS;
            } else {
                Log.w("com.lornerex","The toolbarFragment set tag=" + tag +" which is not recognized. It was not provided in the newInstance neither.");
            }
        }

        // The SETTINGS mode has no case, so that toolbar gets only the title, counter and back
        // button.
        switch (type) {
            case EDIT:
                addDeleteButton(layout);
                addSaveButton(layout);
                break;
            case VIEW:
                addEditButton(layout);
                addShareButton(layout);
                break;
            case LIST_SPOT:
                addSortButton(layout);
                addEditButton(layout);
                // In landscape, list screens get a share button instead of the map toggle.
                if (isLandscape) {
                    addShareButton(layout);
                    addAddButton(layout);
                } else {
                    addMapToggleButton(layout);
                    addAddButton(layout);
                }
                break;
            case LIST_LOG:
                addSortButton(layout);
                addFilterButton(layout);
                // In landscape, share and edit sit between the filter and add buttons; in portrait
                // only add follows the filter.
                if (isLandscape) {
                    addShareButton(layout);
                    addEditButton(layout);
                }
                addAddButton(layout);
                break;
            case VIEW_MAP:
                addEditButton(layout);
                // The edit button is created but starts hidden, and a later setEditVisible(true)
                // can show it.
                setEditVisible(false);
                addShowListButton(layout);
                addAddButton(layout);
                break;
            case FILTER:
                addResetFilterButton(layout);
                addApplyFilterButton(layout);
                break;
            case INFO:
                addShareButton(layout);
                break;
            case COMMUNITY_LOGS:
                addNavigateButton(layout);
                break;
            case COMMUNITY_SPOTS:
                addNavigateButton(layout);
                // INVISIBLE rather than GONE keeps the button's space, so the filter and refresh
                // buttons stay in place when it is shown later.
                setNavigateVisible(false);
                addFilterButton(layout);
                addRefreshButton(layout);
                break;
            case STATS:
                addFilterButton(layout);
                addShareButton(layout);
        }

        titleView = (TextView) view.findViewById(R.id.toolbar_title);
        // Shows any title stored before the view existed.
        setTitle(title);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToolbarAction(ToolbarAction.BACK);
            }
        });

        counterView = (TextView) view.findViewById(R.id.toolbar_counter);

        backButton = (Button) view.findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToolbarAction(ToolbarAction.BACK);
            }
        });

        return view;
    }

    public void setCounter(int numberOfItems, boolean isFiltered) {
        // Example: 12 items gives "12", or "*12" when filtered. counterView exists only after
        // onCreateView, so the counter must be set after that.
        String toDisplay = (isFiltered? "*"+numberOfItems: ""+numberOfItems);
        counterView.setText(toDisplay);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ToolbarListener; otherwise attaching fails with a
            // ClassCastException that names the activity.
            listener = (ToolbarListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ToolbarListener");
        }

        margin = getResources().getDimensionPixelSize(R.dimen.toolbars_margins);

        Resources resources = getResources();
        int buttonSize = resources.getDimensionPixelSize(R.dimen.toolbar_button_size);
        buttonLayoutParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        buttonLayoutParams.setMargins(margin, margin, margin, margin);
        // Reset on every attach, so a host that wants the filter shown as on must call setFilterOn
        // after attaching.
        filterOn = false;
    }

    public void setTitle(CharSequence titleString) {
        // The CharSequence is stored through a cast to String.
        title = (String) titleString;
        if (titleView != null) {
            titleView.setText(titleString);
        }
    }

    /**
     * Switches the filter button between its "on" and "off" images.
     * @param on boolean
     */
    public void setFilterOn(boolean on) {
        filterOn = on;
        if (filterButton != null) {
            // Swaps both the image and the derived label.
            setImage(filterButton, on?R.drawable.tb_filter_on:R.drawable.tb_filter_off);
        }
    }

    public void setAddVisible(boolean visible) {
        addVisible = visible;
        if (addButton != null) {
            addButton.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    public void setDeleteVisible(boolean visible) {
        deleteVisible = visible;
        if (deleteButton != null) {
            deleteButton.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    public void setEditVisible(boolean visible) {
        editVisible = visible;
        if (editButton != null) {
            editButton.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    public void setFilterVisible(boolean visible) {
        filterVisible = visible;
        if (filterButton != null) {
            filterButton.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    public void setShowMap(boolean map) {
        showMap = map;
        if (mapToggleButton != null) {
            // Changes the image only; the click action also follows showMap because it is read
            // when the click happens.
            setImage(mapToggleButton, map? R.drawable.tb_show_map: R.drawable.tb_show_list);
        }
    }

    public void setNavigateVisible(boolean visible) {
        // Unlike the other setters, no flag is stored, so a call made before the button exists has
        // no effect. Hiding uses INVISIBLE, so the button keeps its place.
        if (navigateButton != null) {
            navigateButton.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
        }
    }

    public void setSaveVisible(boolean visible) {
        saveVisible = visible;
        if (saveButton != null) {
            saveButton.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    public void setShareVisible(boolean visible) {
        shareVisible = visible;
        if (shareButton != null) {
            shareButton.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    public void setSortVisible(boolean visible) {
        sortVisible = visible;
        if (sortButton != null) {
            sortButton.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    /**
     * The "type" argument must hold one of these constants as a Serializable.
     */
    private enum ToolbarMode {LIST_LOG, LIST_SPOT, VIEW, VIEW_MAP, EDIT, FILTER, STATS,
        COMMUNITY_LOGS, COMMUNITY_SPOTS, INFO, SETTINGS}

}
