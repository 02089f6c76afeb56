/*
 * Serializable record of a user's account: name, phrase, home city, country, image and server
 * bookkeeping, all as public fields with no checks.
 */
package app.sync;

import java.io.Serializable;

/**
 * Only image is null-checked when written, and writeUser never serializes serverId.
 */
public class AccountProfile implements Serializable {
	public String userName;
	public String userPhrase;
	public String homeCity;
	public int deleted;
	public String country;
	public int participatesInCommunity;
	public long serverId;
	public long lastUpdate;
	public String image;
	
}
