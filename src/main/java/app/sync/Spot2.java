package app.sync;

import java.io.Serializable;

public class Spot2 extends SpotBase implements Serializable
	{
	public long timestamp2;
	public int score2;
	public float length2;
	public String comment;
	public long serverId2;
	public long clientId2;
	public String foto;
	private SplashUrls photo;

	public static String TIMESTAMP_KEY = "timestamp";
	public static String SCORE_KEY = "score";
	public static String LENGTH_KEY = "length";
	public static String COMMENT_KEY = "comment";
	public static String SPOT_SERVER_ID_KEY = "spot_server_id";
	public static String SPOT_CLIENT_ID_KEY = "spot_client_id";
	public static String FOTO_KEY = "foto";

	public Spot2()
		{
		super();
		}

	/**
	 * Copies the base fields and resets the Spot2 fields to 0 or empty strings, leaving photo
	 * null. The no-arg constructor leaves comment and foto null.
	 */
	public Spot2(SpotBase base)
		{
		super(base);
		timestamp2 = 0;
		score2 = 0;
		length2 = 0;
		comment = "";
		serverId2 = 0;
		clientId2 = 0;
		foto = "";
		}

	public SplashUrls getPhoto()
		{
		return photo;
		}

	public void setPhoto(SplashUrls photo)
		{
		this.photo = photo;
		}

	}
