/*
 * Mutable holder for one board name; getName and getText both return the stored string unchanged.
 */
package com.lornerex.data.conditions;

public class BoardName {
    String name;
    public BoardName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the string representation.
     */
    public String getText() {
        return name;
    }
}
