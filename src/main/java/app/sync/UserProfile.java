/*
 * Serializable record of one community user and their spot, filled by
 * ResponseParser.parseUserSpot. The static keys name the JSON fields that method matches.
 */
package app.sync;

import java.io.Serializable;

public class UserProfile implements Serializable
	{
	public long spotServerId;
	public String userName;
	public String userImage;
	public String locality;
	public String spotName;
	public long userImageTimestamp;
	public String spotDescription;
	public long lastLog;
	public int numLogs;

	/**
	 * These keys are not final, so reassigning one changes which field parseUserSpot matches.
	 */
	public static String USER_LOCALITY_KEY = "user_locality";
	public static String USER_NAME_KEY = "user_name";
	public static String USER_IMAGE_KEY = "user_image";
	public static String USER_IMAGE_TIMESTAMP_KEY =
		"user_image_timestamp";
	public static String SPOT_SERVER_ID_KEY = "spot_server_id";
	public static String USER_SPOT_NAME_KEY = "user_spot_name";
	public static String USER_SPOT_DESCRIPTION_KEY = "user_spot_description";
	public static String USER_LAST_LOG_KEY = "user_last_log";
	public static String USER_NUM_LOGS_KEY = "user_num_logs";
	}
