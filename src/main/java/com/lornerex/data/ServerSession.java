package com.lornerex.data;

import app.sync.LogEntry;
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
    LogEntry session,
    double latitude,
    double longitude,
    String networkId
  ) {
    super(3);
    id = session.getLocalId();
    // session.timestamp multiplied by TimeConstants.SECOND_MILLIS is stored as the duration.
    durationMillis = session.timestamp * TimeConstants.SECOND_MILLIS;
    int type = session.score;
    float length = session.length;
    String condition = session.comment;
    title = session.title;
    notes = session.description;
    long serverTime = session.serverTime;
    serverSession = session.getConditions();
  }

  /**
   * Delegates with both coordinates set to 0.
   */
  public ServerSession(
    LogEntry session,
    String networkId
  ) {
    this(session, 0, 0, networkId);
  }

  @Override
  public long getId() {
    return id;
  }

  public SplashUrls getServerSession() {
    return serverSession;
  }

  public long getDuration() {
    return durationMillis;
  }

  public String getNotes() {
    return notes;
  }

  public String getTitle() {
    return title;
  }
}
