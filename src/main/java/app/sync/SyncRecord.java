/*
 * Base of the log and spot sync records. It holds the server and local ids, the last update, and
 * the int deleted and private markers that both subclasses share.
 */
package app.sync;

import java.io.Serializable;

public class SyncRecord implements Serializable
	{
	public long serverId;
	public long localId;
	public long lastUpdate;
	public int deleted;
	public int isPrivate;

	/**
	 * These zeros match Java's field defaults, so a new record has every id and marker at 0.
	 */
	public SyncRecord()
		{
		localId = 0;
		serverId = 0;
		lastUpdate = 0;
		deleted = 0;
		isPrivate = 0;
		}

	/**
	 * Copies each field and needs a non-null other.
	 */
	public SyncRecord(SyncRecord other)
		{
		this.serverId = other.serverId;
		this.localId = other.localId;
		this.lastUpdate = other.lastUpdate;
		this.deleted = other.deleted;
		this.isPrivate = other.isPrivate;
		}
	}
