package com.lornerex.data;

import app.sync.CommunityLog;
import app.sync.SplashUrls;

import com.lornerex.utilities.TimeConstants;

import java.io.Serializable;

/**
 * Entry of type 3 built from a community log.
 */
public class ServerSession extends TypedEntry implements Identifiable, Serializable {

  private long id;
  private String title;
  private SplashUrls serverSession;
  private long durationMillis;
  private String notes;

  public ServerSession(
    CommunityLog session,
    double latitude,
    double longitude,
    String networkId
  ) {
    super(3);
    id = session.getLocalId();
    // The log time in milliseconds, the user name, the avatar URL and the conditions are kept
    // under the field names that stored community caches hold.
    durationMillis = session.timestamp * TimeConstants.SECOND_MILLIS;
    title = session.userName;
    notes = session.userImageUrl;
    serverSession = session.getConditions();
  }

  /**
   * Delegates with both coordinates set to 0.
   */
  public ServerSession(
    CommunityLog session,
    String networkId
  ) {
    this(session, 0, 0, networkId);
  }

  @Override
  public long getId() {
    return id;
  }

  public SplashUrls getConditions() {
    return serverSession;
  }

  public long getDateMillis() {
    return durationMillis;
  }

  public String getAvatarUrl() {
    return notes;
  }

  public String getUserName() {
    return title;
  }
}
