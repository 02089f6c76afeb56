package app.sync;

import java.io.Serializable;

/**
 * Only image is null-checked when written, and writeUser never serializes lastSync.
 */
public class UserProfile2 implements Serializable {
	public String userName;
	public String userPhrase;
	public String homeCity;
	public int deleted;
	public String country;
	public int participatesInCommunity;
	public long lastSync;
	public long lastUpdate;
	public String image;
	
}
