/*
 * Groups a list of photos as an entry of type 2 in a list of typed entries.
 */
package com.lornerex.data;

import java.util.List;

public class PhotoLogBatch extends TypedEntry {

  private List<PhotoLog> photoLogs;

  public PhotoLogBatch(List<PhotoLog> photoLogs) {
    super(2);
    this.photoLogs = photoLogs;
  }

  public List<PhotoLog> getPhotoLogs() {
    return photoLogs;
  }
}
