/*
 * Drives an expandable list in which each group header, an EntryGroup, keys a list of typed
 * entries in a map. Group rows show the header's label and size; child rows get a layout and
 * holder picked by the entry's type, reusing a recycled view only when its holder has the same
 * type. Review holders of type -1 report changes back to this adapter, which passes them on to the
 * listener set through setListener, if any.
 */
package app.photo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lornerex.data.EntryGroup;
import com.lornerex.data.PhotoLogBatch;
import com.lornerex.data.PhotoRecord;
import com.lornerex.data.TypedEntry;
import com.lornerex.windsurf.R;

import app.ui.community.ListItemHolder;
import app.ui.community.LogRowHolder;
import app.ui.community.PhotoGalleryHolder;
import app.ui.community.SpotReviewHolder;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for groups-of-items view like community spot details.
 */
public class GroupedListAdapter extends BaseExpandableListAdapter
		implements SpotReviewHolder.ReviewChangeListener {

	/**
	 * Receives review changes forwarded by onReviewChanged; may stay null, in which case changes
	 * are dropped.
	 */
	private SpotReviewHolder.ReviewChangeListener listener;

	@Override
	public TypedEntry getChild(int groupPos, int childPosition) {
		// The group position maps to a EntryGroup, which keys the child list; a group missing
		// from the map makes this throw.
		return childrenByGroup.get(groups.get(groupPos)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPos, int childPosition) {
		// Ids are positions, which matches hasStableIds returning false: the same id can refer to
		// a different child after the data changes.
		return childPosition;
	}

	private int entryType(int group, int child) {
		return getChild(group, child).getType();
	}

	/**
	 * Caches the title and count views looked up once when a group view is inflated, kept as the
	 * view's tag.
	 */
	static class GroupViewHolder {
		TextView title;
		TextView count;
	}

	private LayoutInflater inflater = null;

	private Context context = null;
	private List<EntryGroup> groups;
	private HashMap<EntryGroup, List<TypedEntry>> childrenByGroup;

	public GroupedListAdapter(Context ctxt, List<EntryGroup> headers,
							  HashMap<EntryGroup, List<TypedEntry>> entriesByHeader) {
		this.groups = headers;
		this.childrenByGroup = entriesByHeader;
		this.inflater = ((Activity) ctxt).getLayoutInflater();
		this.context = ctxt;
	}

	public void setListener(SpotReviewHolder.ReviewChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReviewChanged(PhotoRecord record) {
		if (this.listener != null) {
			this.listener.onReviewChanged(record);
		}
	}

	@Override
	public int getChildrenCount(int groupPos) {
		if (groups.get(groupPos).getType() == 2) { // condition matches photologbatch
			// In a group of type 2 the first child is cast to a PhotoLogBatch; if that batch holds
			// no photo logs the group shows no children at all, even though its entry list is not
			// empty.
			PhotoLogBatch batch = (PhotoLogBatch) getChild(groupPos, 0);
			if (batch.getPhotoLogs().isEmpty()) {
				return 0;
			}
		}
		return childrenByGroup.get(groups.get(groupPos)).size();
	}

	@Override
	public EntryGroup getGroup(int groupPos) {
		return groups.get(groupPos);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder viewHolder = null;
		if (convertView == null) {
			// Inflated against the parent without attaching, so the parent's layout params apply
			// to the row.
			convertView = this.inflater.inflate(R.layout.community_list_group, parent, false);
			viewHolder = new GroupViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.community_list_group_title);
			viewHolder.count = (TextView) convertView.findViewById(R.id.community_list_group_count);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GroupViewHolder) convertView.getTag();
		}
		viewHolder.title.setText(getGroup(groupPosition).getLabel());
		// The count view shows the group's size.
		viewHolder.count.setText(String.valueOf(getGroup(groupPosition).getSize()));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
							 ViewGroup parent) {
		ListItemHolder viewHolder = null;
		// This adapter reports a single child type, so the list may hand back a view built for
		// another entry type; such a view is rebuilt, after its old holder is recycled, rather
		// than bound with the wrong holder.
		if (convertView == null || ((ListItemHolder) convertView.getTag()).getViewType() != entryType
				(groupPosition, childPosition)) {
			if (convertView != null) {
				ListItemHolder itemHolder = (ListItemHolder) convertView.getTag();
				itemHolder.recycle();
			}

			switch (entryType(groupPosition, childPosition)) {
				case -1: {
					// only this review type forwards its changes to the adapter
					convertView = this.inflater.inflate(R.layout.community_spot_review_middle, parent, false);
					viewHolder = new SpotReviewHolder(-1, context, convertView);
					((SpotReviewHolder) viewHolder).setListener(this);
					break;
				}
				case 1: {
					convertView = this.inflater.inflate(R.layout.community_spot_review_middle, parent, false);
					viewHolder = new SpotReviewHolder(1, context, convertView);
					break;
				}
				case 2: {
					convertView = this.inflater.inflate(R.layout.community_photo, parent, false);
					viewHolder = new PhotoGalleryHolder(2, context, convertView);
					break;
				}
				case 3: {
					convertView = this.inflater.inflate(R.layout.community_row_middle, parent, false);
					viewHolder = new LogRowHolder(3, context, convertView);
					break;
				}
				// Unknown types fall back to a log row, of the log rows' own type.
				default: {
					convertView = this.inflater.inflate(R.layout.community_row_middle, parent, false);
					viewHolder = new LogRowHolder(3, context, convertView);
					break;
				}
			}
			// The holder is stored as the tag so the check above can read its type on the next
			// reuse.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ListItemHolder) convertView.getTag();
		}
		// Binding runs for both new and reused views so the row always shows the current entry.
		viewHolder.bind(getChild(groupPosition, childPosition));
		return convertView;
	}
}
