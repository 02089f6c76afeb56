package app.ui.community;

import android.view.View;

import com.lornerex.data.Identifiable;

public interface ItemActionListener {

    /**
     * Receives the spot chosen in a community list item.
     */
    void onSpotSelected(Identifiable item);

    void setTargetView(View view);

}
