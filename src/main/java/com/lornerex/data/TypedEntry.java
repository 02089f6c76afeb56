/*
 * Base for entries tagged with a fixed type number; PhotoLogBatch uses 2 and ServerSession uses 3.
 */
package com.lornerex.data;

import java.io.Serializable;

public class TypedEntry implements Serializable {

  private int type;

  public TypedEntry(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }
}
