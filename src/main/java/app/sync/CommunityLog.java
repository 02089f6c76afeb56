/*
 * Serializable record of one community log, with public values, conditions held behind accessors,
 * and string keys for four of the fields.
 */
package app.sync;

import java.io.Serializable;

/**
 * One community log record. The *_KEY constants are the field names used for the matching values.
 */
public class CommunityLog implements Serializable
	{
	public long timestamp;
	public long userImageTimestamp;
	public int score;
	public float length;
	public String userName;
	public String userImageUrl;
	public String comment;
	/**
	 * localId has only a getter, so a new instance reports 0 and only deserialization can give it
	 * another value.
	 */
	private long localId;
	private SplashUrls conditions;

	public static String TIMESTAMP_KEY = "timestamp";
	public static String SCORE_KEY = "score";
	public static String LENGTH_KEY = "length";
	public static String COMMENT_KEY = "comment";

	public SplashUrls getConditions()
		{
		return conditions;
		}

	public void setConditions(SplashUrls conditions)
		{
		this.conditions = conditions;
		}

	public long getLocalId()
		{
		return localId;
		}
	}
