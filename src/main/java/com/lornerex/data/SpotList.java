/*
 * Keeps an ordered list of spots and a cursor, index, that marks the selected spot or is -1 for
 * none. A selection can come from a list position, an id, a name prefix or stepping with moveFirst
 * and moveNext, and the getters read whichever spot index points at.
 */
package com.lornerex.data;

import java.util.ArrayList;

public class SpotList implements Positioned {

    private ArrayList<Spot> spots = new ArrayList<Spot>();

    private int index = -1;

    public SpotList() {
    }

    /**
     * The selected spot's index, -1 when none is selected.
     */
    public int getIndex() {
        return index;
    }

    @Override
    public int getPosition() {
        // No selection is reported as spots.size(), one past the last spot, which selectIndex
        // turns back into -1; with three spots and none selected this returns 3.
        return index == -1 ? spots.size() : index;
    }

    public Spot findSpot(GeoPoint point) {
        if (!spots.isEmpty()) {
            for (Spot spot: spots) {
                if (spot.isNearby(point)) {
                    return spot;
                }
            }
        }

        return null;
    }

    @Override
    public void setPosition(int pos) {
        selectIndex(pos);
    }

    public void addSpot(Spot item) {
        spots.add(item);
    }

    public boolean selectById(long id) {
        boolean exists = false;
        int k = 0;
        int index = 0;
        for (Spot spot: spots) {
            if (spot.getId() == id) {
                exists = true;
                index = k;
            }
            if (exists) {
                break;
            }
            k++;
        }

        if (exists) {
            this.index = index;
        }
        // An id of -2 clears the selection to -1 whether or not a spot carries that id, while the
        // return value still tells whether one was found.
        if (id == -2) {
            this.index = -1;
        }
        return exists;
    }

    public boolean selectByName(String name) {
        boolean exists = false;
        int k = 0;
        for (Spot spot: spots) {
            // Case-insensitive prefix test: the spot name must start with name, so an empty name
            // selects the first spot, and the first match wins.
            if (spot.getName().regionMatches(true, 0, name, 0, name.length())) {
                index = k;
                exists = true;
                break;
            }
            k++;
        }
        return exists;
    }

    public String getSelectedName() {
        // Reads the selected spot's address, not its name, and gives "new" when nothing is
        // selected.
        return index == -1 ? "new" : spots.get(index).getAddress();
    }

    public boolean selectIndex(int index) {
        boolean selected = false;
        // A position equal to the size means no selection, mirroring getPosition; a larger one
        // changes nothing and returns false.
        if (spots.size() == index) {
            this.index = -1;
            selected = true;
        }

        if (spots.size() > index) {
            this.index = index;
            selected = true;
        }

        return selected;
    }

    public Spot getTopSpot() {
        Spot top = null;
        if (spots.size() > 0) {
            top = spots.get(0);
            for (Spot spot: spots) {
                // Strict comparison keeps the earliest spot among equal last-visit values.
                if (spot.getLastVisit() > top.getLastVisit()) {
                    top = spot;
                }
            }
        }
        return top;
    }

    public String getSelectedLabel() {
        return index == -1 ? "new" : spots.get(index).getName();
    }

    public Spot getSelectedSpot() {
        return index == -1 ? null : spots.get(index);
    }

    public boolean moveFirst() {
        boolean moved = !spots.isEmpty();
        if (moved) {
            index = 0;
        }
        return moved;
    }

    public boolean moveNext() {
        // index starts at -1, so on a fresh non-empty list the first call selects 0.
        boolean hasNext = spots.size() > index + 1;
        if (hasNext) {
            index++;
        }
        return hasNext;
    }
}
