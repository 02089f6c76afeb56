/*
 * Built from a UserProfile: copies the user's name, image, locality, spot name, log count and spot
 * description, and picks the TypedEntry type from spotServerId. Only spotName and review can be
 * changed afterwards.
 */
package com.lornerex.data;

import app.sync.UserProfile;

import com.lornerex.utilities.TimeConstants;

/**
 * One user's review of a community spot. The user's own review, the one that carries a spot server
 * id, is of type -1 (editable); the others are of type 1.
 */
public class PhotoRecord extends TypedEntry {

  private long spotId;
  private String name;
  private String avatarUrl;
  private String location;
  private String spotName;
  private int logNum;
  private String review;
  private long lastLogTime;
  private float rating;

  public PhotoRecord(UserProfile profile) {
    // A spotServerId above 0 gives type -1; 0 or a negative id gives type 1.
    super(profile.spotServerId > 0 ? -1 : 1);
    spotId = profile.spotServerId;
    name = profile.userName;
    avatarUrl = profile.userImage;
    location = profile.locality;
    spotName = profile.spotName;
    logNum = profile.numLogs;
    review = profile.spotDescription;
    // lastLog is multiplied by TimeConstants.SECOND_MILLIS, so a lastLog of 0 stays 0.
    lastLogTime = profile.lastLog * TimeConstants.SECOND_MILLIS;
  }

  public long getSpotId() {
    return spotId;
  }

  /**
   * The server id of the reviewed spot, under which the user's logs there are found.
   */
  public long getLogId() {
    return spotId;
  }

  public String getName() {
    return name;
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }

  public String getLocation() {
    return location;
  }

  public String getSpotName() {
    return spotName;
  }

  public void setSpotName(String spotName) {
    this.spotName = spotName;
  }

  public int getLogNum() {
    return logNum;
  }

  public String getReview() {
    return review;
  }

  public void setReview(String review) {
    this.review = review;
  }

  public long getLastLogTime() {
    return lastLogTime;
  }

  public float getRating() {
    return rating;
  }
}
