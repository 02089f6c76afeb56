package app.sync;

import java.io.Serializable;

/**
 * One log record. The *_KEY constants are the field names used for the matching values.
 */
public class LogEntry implements Serializable
	{
	public long timestamp;
	public long serverTime;
	public int score;
	public float length;
	public String title;
	public String description;
	public String comment;
	private long localId;
	private SplashUrls photo;

	public static String TIMESTAMP_KEY = "timestamp";
	public static String SCORE_KEY = "score";
	public static String LENGTH_KEY = "length";
	public static String COMMENT_KEY = "comment";

	public SplashUrls getPhoto()
		{
		return photo;
		}

	public void setPhoto(SplashUrls photo)
		{
		this.photo = photo;
		}

	public long getLocalId()
		{
		return localId;
		}
	}
