/*
 * Callback a log screen uses to open a spot's editor by the spot's id.
 */
package app.core.ui.options;

/**
 * A screen that opens a log's spot for editing.
 */
public interface OptionsMenuListener {

	void openSpotEdit(long spotId);
}
