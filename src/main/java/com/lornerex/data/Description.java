/*
 * Base for anything that can render itself as text for a given context; a log summary ends with
 * it.
 */
package com.lornerex.data;

import android.content.Context;

public abstract class Description {
  public abstract String describe(Context context);
}
