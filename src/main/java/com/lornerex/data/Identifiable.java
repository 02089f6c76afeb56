/*
 * Contract for objects that expose a long id.
 */
package com.lornerex.data;

public interface Identifiable {
  long getId();
}
