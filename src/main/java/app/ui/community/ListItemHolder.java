/*
 * Base for list row holders: keeps the view type fixed at construction and makes subclasses supply
 * bind and recycle.
 */
package app.ui.community;

import com.lornerex.data.TypedEntry;

public abstract class ListItemHolder {

    private int viewType;

    ListItemHolder(int type) {
        viewType = type;
    }

    public abstract void bind(TypedEntry item);

    public int getViewType() {
        return viewType;
    }

    public abstract void recycle();

}
