/*
 * A list row that shows an Identifiable item and can be given a target view.
 */
package app.ui.community;

import android.view.View;

import com.lornerex.data.Identifiable;

public interface RowViewHolder {

    /**
     * Shows the item in the row's views.
     */
    void bind(Identifiable item);

    void setTargetView(View view);

}
