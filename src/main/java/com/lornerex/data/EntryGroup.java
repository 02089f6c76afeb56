/*
 * A labelled group of entries with a fixed type and a size that can change after construction.
 */
package com.lornerex.data;

public class EntryGroup {
  private String label;
  private int size;
  private int type;

  /**
   * The argument order is label, type, size, so the type comes before the size.
   */
  public EntryGroup(String label, int type, int size) {
    this.label = label;
    this.size = size;
    this.type = type;
  }

  public int getSize() {
    return size;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public String getLabel() {
    return label;
  }

  public int getType() {
    return type;
  }
}
