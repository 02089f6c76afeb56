/*
 * Holds one community spot's position, locality and last log time, with an id taken from a
 * class-wide counter.
 */
package app.sync;

public class CommunitySpot
	{
	public double latitude;
	public double longitude;
	public String locality;
	public long lastLogTimestamp;
	private long id;
	private static long idCounter;

	private CommunitySpot(long id)
		{
		this.id = id;
		}

	public static CommunitySpot create()
		{
		// The counter is pre-incremented, so the first spot created gets id 1.
		return new CommunitySpot(++idCounter);
		}

	public long getId()
		{
		return id;
		}
	}
