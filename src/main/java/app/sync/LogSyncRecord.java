/*
 * Sync record for a log. It adds the session's time, score, length, comment, server and client
 * spot ids, and a foto string to SyncRecord's shared fields, with a string key for each of these
 * apart from conditions.
 */
package app.sync;

import java.io.Serializable;

public class LogSyncRecord extends SyncRecord implements Serializable
	{
	public long timestamp;
	public int score;
	public float length;
	public String comment;
	public long spotServerId;
	public long spotClientId;
	public String foto;
	/**
	 * conditions is assigned only through setConditions; neither constructor sets it.
	 */
	private SplashUrls conditions;

	public static String TIMESTAMP_KEY = "timestamp";
	public static String SCORE_KEY = "score";
	public static String LENGTH_KEY = "length";
	public static String COMMENT_KEY = "comment";
	public static String SPOT_SERVER_ID_KEY = "spot_server_id";
	public static String SPOT_CLIENT_ID_KEY = "spot_client_id";
	public static String FOTO_KEY = "foto";

	public LogSyncRecord()
		{
		super();
		}

	/**
	 * Copies the base fields and resets the LogSyncRecord fields to 0 or empty strings, leaving conditions
	 * null. The no-arg constructor leaves comment and foto null.
	 */
	public LogSyncRecord(SyncRecord base)
		{
		super(base);
		timestamp = 0;
		score = 0;
		length = 0;
		comment = "";
		spotServerId = 0;
		spotClientId = 0;
		foto = "";
		}

	public SplashUrls getConditions()
		{
		return conditions;
		}

	public void setConditions(SplashUrls conditions)
		{
		this.conditions = conditions;
		}

	}
