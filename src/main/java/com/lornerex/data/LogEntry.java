/*
 * One logged session with its date, spot, score, length, comment, conditions and photos. A new
 * entry starts with defaults and id -1. The LogSyncRecord constructor fills it from a sync record
 * and turns the photo field into PhotoLogs. buildSummary composes shareable text from these parts
 * and looks up the server id in the local cache to build the web link.
 */
package com.lornerex.data;

import android.content.Context;

import app.cache.LogSpotDatabase;
import app.sync.LogSyncRecord;

import com.lornerex.data.conditions.Conditions;
import com.lornerex.utilities.MapLinks;
import com.lornerex.utilities.ReportBuilder;
import com.lornerex.utilities.TimeConstants;
import com.lornerex.windsurf.R;

import java.util.ArrayList;
import java.util.List;

public class LogEntry implements Identifiable {

  /**
   * Setters write into the date, score, length and comment holders rather than replacing them;
   * spot, description and photoLogs are swapped whole.
   */
  private CalendarDate date;
  private long id;
  private ScoreSelection score;
  private Description description;
  private Length length;
  private Comment comment;
  private Spot spot;
  private boolean isPrivate;
  private List<PhotoLog> photoLogs;

  public LogEntry() {

    this.date = new CalendarDate();
    // -1 until setId gives it the stored id; buildSummary looks up the server id by it.
    this.id = -1;
    this.score = new ScoreSelection(0);
    // Default conditions; their describe text ends the summary.
    this.description = new Conditions();
    this.length = new Length(0f);
    this.comment = new Comment("");
    this.spot = new Spot();
    this.isPrivate = false;
    this.photoLogs = new ArrayList();
  }

  /**
   * The log time is scaled by SECOND_MILLIS, and isPrivate == 1 marks the entry private. Photos
   * come from the ';'-separated foto field, with localId and serverId as their log ids.
   */
  public LogEntry(LogSyncRecord session) {

    // Runs the defaults first, so any field the record does not carry keeps its default.
    this();
    this.setLength(session.length);
    this.setScore(session.score);
    this.setDateMillis(session.timestamp * TimeConstants.SECOND_MILLIS);
    this.setComment(session.comment);
    this.setPrivate(session.isPrivate == 1);
    this.photoLogs = PhotoLog.parseAll(
      session.localId,
      session.serverId,
      session.foto
    );
  }

  @Override
  public long getId() {
    return id;
  }

  /**
   * Lines for date, spot, map link, length, score and comment come first, then the conditions
   * text, then a full-info link. The link ends in /log/ and the server id only when the cache
   * knows a positive server id for this entry; otherwise it is the bare site URL.
   */
  public String buildSummary(Context context) {

    ReportBuilder report = new ReportBuilder(context);
    report.appendLine(
            R.string.when,
            this.getDate().formatDate(context)
    );
    report.appendLine(
            R.string.spot,
            this.getSpot().getName() + ", " + this.getSpot().getAddress()
    );
    report.appendLine(
            R.string.directions,
            MapLinks.mapsUrl(
                    this.getSpot().getLatitude(),
                    this.getSpot().getLongitude()
            )
    );

    report.appendLine(
            R.string.length,
            this.getLength().getLabel()
    );
    report.appendLine(
            R.string.score,
            context.getString(this.getScore().getLabelResource())
    );
    report.appendLine(
            R.string.comment,
            this.getComment().getText()
    );

    String text = report.getText() + this.description.describe(context);


    // The cache is opened readable just for the lookup and closed before the text is returned.
    LogSpotDatabase cache = LogSpotDatabase.getInstance(context);
    cache.openReadable();
    long serverId = cache.findLogServerId(id);
    text += "\n" +
      context.getString(
        R.string.full_info
      ) + ": " +
      context.getString(
        R.string.web_site_url
      );
    if (serverId > 0)
      text += "/log/" + serverId;
    text += "\n";
    cache.close();
    return text;
  }

  public void setLength(float length) {
    this.length.setLength(length);
  }

  public void setScore(int score) {
    this.score.setPosition(score);
  }

  /**
   * Sets year, month, then day, and the calendar resolves all three together on the next read, so
   * a day beyond the new month's length rolls into the following month. month is zero-based.
   */
  public void setDate(int year, int month, int day) {

    this.date.setYear(year);
    this.date.setMonth(month);
    this.date.setDayOfMonth(day);
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setSpot(Spot spot) {
    this.spot = spot;
  }

  public void setDescription(Description description) {
    this.description = description;
  }

  public void setComment(String text) {
    this.comment.setText(text);
  }

  public void setPhotoLogs(List<PhotoLog> photoLogs) {
    this.photoLogs = photoLogs;
  }

  public void setPrivate(boolean isPrivate) {
    this.isPrivate = isPrivate;
  }

  public Comment getComment() {
    return comment;
  }

  public void setDateMillis(long millis) {
    this.date.setTimeMillis(millis);
  }

  public CalendarDate getDate() {
    return date;
  }

  public Description getDescription() {
    return description;
  }

  public Length getLength() {
    return length;
  }

  public List<PhotoLog> getPhotoLogs() {
    return photoLogs;
  }

  public ScoreSelection getScore() {
    return score;
  }

  public Spot getSpot() {
    return spot;
  }

  public long getDateMillis() {
    return date.getTimeMillis();
  }

  /**
   * Relies on photoLogs being a list; both constructors set one, and setPhotoLogs may replace it.
   */
  public boolean hasPhotos() {
    return !photoLogs.isEmpty();
  }

  public boolean isPrivate() {
    return isPrivate;
  }
}
