package app.sync;

import java.io.Serializable;

public class SpotBase implements Serializable
	{
	public long serverId;
	public long timestamp;
	public long clientId;
	public int score;
	public int length;

	public SpotBase()
		{
		timestamp = 0;
		serverId = 0;
		clientId = 0;
		score = 0;
		length = 0;
		}

	/**
	 * Copies each field and needs a non-null other.
	 */
	public SpotBase(SpotBase other)
		{
		this.serverId = other.serverId;
		this.timestamp = other.timestamp;
		this.clientId = other.clientId;
		this.score = other.score;
		this.length = other.length;
		}
	}
