/*
 * Maps a numeric list position to one of six ordered score levels, each tied to an Android string
 * resource for its label. Positions are enum ordinals, and resourceIds lists the labels in that
 * same order, so a list index and a level always match.
 */
package com.lornerex.data;

import com.lornerex.windsurf.R;

public class ScoreSelection implements Positioned {

    private ScoreLevel level;

    public static enum ScoreLevel {
        CIPPA(R.string.score_cippa),
        TRAINING(R.string.score_training),
        NOT_BAD(R.string.score_not_bad),
        GOOD(R.string.score_good),
        FANTASTIC(R.string.score_fantastic),
        GLORIOUS(R.string.score_glorious)
        ;

        private int labelResource;
        ScoreLevel(int labelResource) {
            this.labelResource = labelResource;
        }

        public int getLabelResource() {
            return this.labelResource;
        }
    }

    public ScoreSelection(int position) {
        setPosition(position);
    }
    
    public static int[] resourceIds() {
    	int[] ids = new int[ScoreLevel.values().length];
    	for (int i = 0; i < ScoreLevel.values().length; i++) {
    		ids[i] = ScoreLevel.values()[i].getLabelResource();
    	}
    	return ids;
    }

    @Override
    public int getPosition() {
        return level.ordinal();
    }

    @Override
    public void setPosition(int pos) {
        // Any position outside 0 to 5 falls back to CIPPA, so setPosition(9) or setPosition(-1)
        // makes getPosition return 0.
        level = (pos < 0 || pos >= ScoreLevel.values().length) ? ScoreLevel.CIPPA : ScoreLevel.values()[pos];
    }

    public int getLabelResource() {
        return level.getLabelResource();
    }

    public ScoreLevel getLevel() {
        return level;
    }
}
