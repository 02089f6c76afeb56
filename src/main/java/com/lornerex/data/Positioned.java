/*
 * Contract for objects that hold a settable integer position.
 */
package com.lornerex.data;

public interface Positioned {

  int getPosition();

  void setPosition(int position);
}
