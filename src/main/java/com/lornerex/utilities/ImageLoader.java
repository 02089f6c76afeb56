/*
 * Contract for putting a PhotoLog's picture into an ImageView, with reset to cancel deliveries.
 */
package com.lornerex.utilities;

import android.widget.ImageView;

import com.lornerex.data.PhotoLog;

/**
 * Shows a log's photo in a view once it is loaded.
 */
public interface ImageLoader {

	void load(PhotoLog photo, ImageView view);

	/**
	 * Stops delivering the loads still running.
	 */
	void reset();
}
