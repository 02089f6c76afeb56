/*
 * Streams one JSON response object with Jackson and turns each recognised top-level section into
 * model objects. These are appended, in document order, to one shared items list. parse reads each
 * field name of the root object, maps it to a ResponseSection and hands the reader to a section
 * parser. That parser consumes just that field's value, so it must leave the reader on the value's
 * last token. Subclasses supply the parsing of single logs and community logs. response_code and
 * server_time are kept apart from items, and parse succeeds only when both arrived valid and no
 * section failed.
 */
package app.sync;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import com.lornerex.data.TextPair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public abstract class ResponseParser
	{
	/**
	 * Protected so that subclass log parsers read from the same token position as the section
	 * parsers here.
	 */
	protected JsonParser reader;
	/**
	 * Holds mixed types (AccountProfile, SpotSyncRecord, UserProfile, CommunitySpot,
	 * CommunitySpotPhoto, TextPair, String and logs), so callers must check each element's type.
	 */
	protected ArrayList<Object> items;
	private ResponseCode responseCode;
	private long serverTime;
	/**
	 * userSpot and spotServerId are set only by parseUserSpot for a profile with a positive spot
	 * id; null and -1 mean none was seen.
	 */
	private UserProfile userSpot = null;
	private long spotServerId = -1;

	public ResponseParser(InputStream input) throws IOException
		{
		reader = new JsonFactory().createParser(input);
		items = new ArrayList<Object>();
		// These sentinels are what parse checks at the end, so a response lacking either status
		// field fails.
		responseCode = ResponseCode.UNKNOWN;
		serverTime = -1;
		}

	/**
	 * Top-level keys that parse recognises. NONE has a null label and is returned for any other
	 * key.
	 */
	protected enum ResponseSection
		{
		USER("user"), SPOT("spot"), SPOTS("spots"), LOG("log"), LOGS("logs"), COMMUNITY_SPOT(
			"community_spot"), COMMUNITY_SPOT_INFO("community_spot_info"), COMMUNITY_SPOT_PHOTOS(
			"community_spot_foto"), COMMUNITY_SPOTS("community_spots"), COMMUNITY_LOGS(
			"community_logs"), RESPONSE_CODE("response_code"), SERVER_TIME(
			"server_time"), SPLASH_URLS("splash_urls"), NONE(null), REMOTE_PHOTO_PATH(
			"remote_photo_URL");

		private String label = null;

		ResponseSection(String label)
			{
			this.label = label;
			}

		/**
		 * equals with a null argument is false, so NONE never matches by label and is reached only
		 * as the default, for example for a key "foo".
		 */
		protected static ResponseSection fromLabel(String label)
			{
			ResponseSection result = ResponseSection.NONE;
			for (ResponseSection section : values())
				{
				if (label.equals(section.label))
					{
					result = section;
					break;
					}
				}

			return result;
			}
		}

	/**
	 * With embedded true the START_OBJECT check is skipped, for callers already inside an array
	 * loop. Exceptions are caught and give false.
	 */
	private boolean parseUserSpot(boolean embedded)
		{
		boolean result = false;
		try
			{
			// When embedded, the caller's nextToken has already consumed START_OBJECT, so the loop
			// starts at the first field name.
			if (embedded || reader.nextToken() == JsonToken.START_OBJECT)
				{
				UserProfile profile = new UserProfile();

				// Unmatched fields are not skipped explicitly. For a scalar value, the next
				// iteration lands on the value token, whose current name is the same unmatched
				// field, so it is passed over.
				while (reader.nextToken() != JsonToken.END_OBJECT)
					{
					String field = reader.getCurrentName();
					if (field.equals(UserProfile.SPOT_SERVER_ID_KEY))
						{
						// A non-positive id stays on the profile but is not promoted. Each positive
						// id replaces userSpot and spotServerId, so the last one wins.
						long spotServerId = reader.nextLongValue(-1);
						profile.spotServerId = spotServerId;
						if (spotServerId > 0)
							{
							this.spotServerId = spotServerId;
							userSpot = profile;
							}
						}
					else if (field.equals(UserProfile.USER_IMAGE_KEY))
						{
						// A required string that is missing or not a string returns false at once
						// without adding the profile. A spot id promoted earlier in the same
						// object stays in userSpot.
						if ((profile.userImage = reader.nextTextValue()) == null)
							{
							return false;
							}
						}
					else if (field.equals(UserProfile.USER_IMAGE_TIMESTAMP_KEY))
						{
						// nextLongValue yields the -1 default when the next token is not an
						// integer, so a negative or non-numeric value fails; zero is accepted.
						if ((profile.userImageTimestamp = reader.nextLongValue(-1)) < 0)
							{
							return false;
							}
						}
					else if (field.equals(UserProfile.USER_NAME_KEY))
						{
						if ((profile.userName = reader.nextTextValue()) == null)
							{
							return false;
							}
						}
					else if (field.equals(UserProfile.USER_LOCALITY_KEY))
						{
						if ((profile.locality = reader.nextTextValue()) == null)
							{
							return false;
							}
						}
					else if (field.equals(UserProfile.USER_SPOT_NAME_KEY))
						{
						// Spot name is the only optional string here, and a null does not fail the
						// profile.
						profile.spotName = reader.nextTextValue();
						}
					else if (field
						.equals(UserProfile.USER_SPOT_DESCRIPTION_KEY))
						{
						if ((profile.spotDescription = reader.nextTextValue()) == null)
							{
							return false;
							}
						}
					else if (field.equals(UserProfile.USER_LAST_LOG_KEY))
						{
						if ((profile.lastLog = reader.nextLongValue(-1)) < 0)
							{
							return false;
							}
						}
					else if (field.equals(UserProfile.USER_NUM_LOGS_KEY))
						{
						if ((profile.numLogs = reader.nextIntValue(-1)) < 0)
							{
							return false;
							}
						}
					}
				// Fields absent from the object keep Java defaults (null or 0); only fields that
				// are present are checked.
				items.add(profile);
				result = true;
				}
			}
		catch (Exception e)
			{
			// An exception leaves result false and the profile unadded.
			e.printStackTrace();
			}

		return result;
		}

	/**
	 * Stricter than parseUserSpot: any unknown field fails the whole user. A failure breaks out
	 * mid-object; the reader is not advanced to END_OBJECT, and parse then stops.
	 */
	private boolean parseUser()
		{
		AccountProfile user = new AccountProfile();
		boolean result = false;
		try
			{
			if (reader.nextToken() == JsonToken.START_OBJECT)
				{
				result = true;
				while (reader.nextToken() != JsonToken.END_OBJECT)
					{
					String field = reader.getCurrentName();
					if (field.equals("user_name"))
						{
						if ((user.userName = reader.nextTextValue()) == null)
							{
							result = false;
							break;
							}
						}
					else if (field.equals("server_id"))
						{
						// Only -1 counts as failure here, so another negative id such as -5 is
						// stored; a real -1 fails.
						if ((user.serverId = reader.nextLongValue(-1)) == -1)
							{
							result = false;
							break;
							}
						}
					else if (field.equals("user_frase"))
						{
						if ((user.userPhrase = reader.nextTextValue()) == null)
							{
							result = false;
							break;
							}
						}
					else if (field.equals("user_home_city"))
						{
						if ((user.homeCity = reader.nextTextValue()) == null)
							{
							result = false;
							break;
							}
						}
					else if (field.equals("user_country"))
						{
						if ((user.country = reader.nextTextValue()) == null)
							{
							result = false;
							break;
							}
						}
					else if (field.equals("user_image"))
						{
						if ((user.image = reader.nextTextValue()) == null)
							{
							result = false;
							break;
							}
						}
					else if (field.equals("last_update"))
						{
						if ((user.lastUpdate = reader.nextLongValue(-1)) == -1)
							{
							result = false;
							break;
							}
						}
					else if (field.equals("deleted"))
						{
						if ((user.deleted = reader.nextIntValue(-1)) == -1)
							{
							result = false;
							break;
							}
						}
					else if (field.equals("partecipa_community"))
						{
						if ((user.participatesInCommunity = reader.nextIntValue(-1)) == -1)
							{
							result = false;
							break;
							}
						}
					else
						{
						result = false;
						break;
						}

					}
				// The user is added only when every field passed.
				if (result)
					{
					items.add(user);
					}
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			result = false;
			}

		return result;
		}

	/**
	 * Reads lat, lon and last_log_timestamp with nextValue followed by get*Value, so a non-numeric
	 * value throws and the catch returns false. Unmatched fields are passed over as in
	 * parseUserSpot.
	 */
	private boolean parseCommunitySpot(boolean embedded)
		{
		boolean result = false;
		try
			{
			if (embedded || reader.nextToken() == JsonToken.START_OBJECT)
				{
				// An id is drawn even when parsing later fails, so ids of added spots need not be
				// contiguous.
				CommunitySpot spot = CommunitySpot.create();

				while (reader.nextToken() != JsonToken.END_OBJECT)
					{
					String field = reader.getCurrentName();
					if (field.equals("lat"))
						{
						reader.nextValue();
						spot.latitude = reader.getDoubleValue();
						}
					else if (field.equals("lon"))
						{
						reader.nextValue();
						spot.longitude = reader.getDoubleValue();
						}
					else if (field.equals("locality"))
						{
						if ((spot.locality = reader.nextTextValue()) == null)
							{
							return false;
							}
						}
					else if (field.equals("last_log_timestamp"))
						{
						reader.nextValue();
						spot.lastLogTimestamp = reader.getLongValue();
						}
					}
				items.add(spot);
				result = true;
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}

		return result;
		}

	/**
	 * Subclasses parse one log; embedded means the same as in parseUserSpot.
	 */
	protected abstract boolean parseLog(boolean embedded);

	/**
	 * Expects an array. Each element's START_OBJECT is consumed here before parseLog(true) reads
	 * its fields. An empty array succeeds and adds nothing, and the first bad element stops the
	 * loop.
	 */
	private boolean parseLogs()
		{
		boolean result = false;
		try
			{
			if (reader.nextToken() == JsonToken.START_ARRAY)
				{
				result = true;
				while (reader.nextToken() != JsonToken.END_ARRAY)
					{
					if (!parseLog(true))
						{
						result = false;
						break;
						}
					}
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			result = false;
			}

		return result;
		}

	/**
	 * Array of profiles parsed with parseUserSpot(true). Afterwards, getUserSpot holds the last
	 * profile that carried a positive spot id.
	 */
	private boolean parseCommunitySpotInfo()
		{
		boolean result = false;
		try
			{
			if (reader.nextToken() == JsonToken.START_ARRAY)
				{
				result = true;
				while (reader.nextToken() != JsonToken.END_ARRAY)
					{
					if (!parseUserSpot(true))
						{
						result = false;
						break;
						}
					}
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			result = false;
			}

		return result;
		}

	/**
	 * The value must be a single string. nextTextValue gives null for an array or a number, and
	 * that fails the section.
	 */
	private boolean parseCommunitySpotPhotos()
		{
		boolean result = false;
		try
			{
			// Parses the photo filenames
			CommunitySpotPhoto photo = new CommunitySpotPhoto();
			if ((photo.path = reader.nextTextValue()) == null)
				{
				result = false;
				}
			else
				{
				result = true;
				items.add(photo);
				}
			}
		catch (Exception e)
			{

			}

		return result;
		}

	/**
	 * Same array walk as parseLogs, with parseCommunitySpot(true) for each element.
	 */
	private boolean parseCommunitySpots()
		{

		boolean result = false;
		try
			{
			if (reader.nextToken() == JsonToken.START_ARRAY)
				{
				result = true;
				while (reader.nextToken() != JsonToken.END_ARRAY)
					{
					if (!parseCommunitySpot(true))
						{
						result = false;
						break;
						}
					}
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			result = false;
			}

		return result;
		}

	protected abstract CommunityLog parseCommunityLog(boolean embedded);

	/**
	 * The subclass signals a bad log by returning null. That stops at once with false, and logs
	 * already added stay in items.
	 */
	public boolean parseCommunityLogs()
		{
		boolean result = false;
		try
			{
			if (reader.nextToken() == JsonToken.START_ARRAY)
				{
				result = true;
				while (reader.nextToken() != JsonToken.END_ARRAY)
					{
					CommunityLog log = parseCommunityLog(true);
					if (log == null)
						{
						return false;
						}
					else
						{
						items.add(log);
						}
					}
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			result = false;
			}

		return result;
		}

	/**
	 * Called only for the two status keys. fromCode runs before the -1 check, so a code of -1 or a
	 * non-integer leaves responseCode as UNKNOWN and fails. server_time of 0 passes; -1 or a
	 * non-integer fails.
	 */
	private boolean parseStatusField(String field)
		{
		try
			{
			if (field.equals("response_code"))
				{
				int code = reader.nextIntValue(-1);
				responseCode = ResponseCode.fromCode(code);
				if (code == -1)
					{
					return false;
					}
				}
			else if (field.equals("server_time"))
				{
				serverTime = reader.nextLongValue(-1);
				if (serverTime == -1)
					{
					return false;
					}
				}
			return true;
			}
		catch (Exception e)
			{
			return false;
			}
		}

	/**
	 * Reads "land" into first and "port" into second. Both must be non-null, or nothing is added
	 * and the section fails. Other keys are passed over as in parseUserSpot.
	 */
	private boolean parseSplashUrls()
		{
		boolean result = false;
		try
			{
			if (reader.nextToken() == JsonToken.START_OBJECT)
				{
				TextPair pair = new TextPair();
				while (reader.nextToken() != JsonToken.END_OBJECT)
					{
					String field = reader.getCurrentName();
					if (field.equals("land"))
						{
						pair.first = reader.nextTextValue();
						}
					else if (field.equals("port"))
						{
						pair.second = reader.nextTextValue();
						}
					}

				if (pair.first != null && pair.second != null)
					{
					items.add(pair);
					result = true;
					}
				}
			}
		catch (Exception e)
			{
			result = false;
			}
		return result;
		}

	/**
	 * Same array walk as parseLogs, with parseSpot(true) for each element.
	 */
	private boolean parseSpots()
		{
		boolean result = false;
		try
			{
			if (reader.nextToken() == JsonToken.START_ARRAY)
				{
				result = true;
				while (reader.nextToken() != JsonToken.END_ARRAY)
					{
					if (!parseSpot(true))
						{
						result = false;
						break;
						}
					}
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			result = false;
			}

		return result;
		}

	/**
	 * Strict like parseUser: an unknown key fails the spot, and the spot is added only if every
	 * field passed.
	 */
	private boolean parseSpot(boolean embedded)
		{
		boolean result = false;
		SpotSyncRecord spot = new SpotSyncRecord();
		try
			{
			if (embedded || reader.nextToken() == JsonToken.START_OBJECT)
				{
				result = true;

				while (reader.nextToken() != JsonToken.END_OBJECT)
					{
					String field = reader.getCurrentName();
					if (field.equals("name"))
						{
						if ((spot.name = reader.nextTextValue()) == null)
							{
							result = false;
							break;
							}
						}
					else if (field.equals("client_id"))
						{
						if ((spot.localId = reader.nextIntValue(-1)) == -1)
							{
							result = false;
							break;
							}
						}
					else if (field.equals("lat"))
						{
						// lat and lon are not range-checked; a non-numeric value throws and the
						// catch returns false.
						reader.nextValue();
						spot.latitude = reader.getDoubleValue();
						}
					else if (field.equals("lon"))
						{
						reader.nextValue();
						spot.longitude = reader.getDoubleValue();
						}
					else if (field.equals("locality"))
						{
						if ((spot.locality = reader.nextTextValue()) == null)
							{
							result = false;
							break;
							}
						}
					else if (field.equals("description"))
						{
						if ((spot.description = reader.nextTextValue()) == null)
							{
							result = false;
							break;
							}
						}
					else if (field.equals("last_update"))
						{
						if ((spot.lastUpdate = reader.nextLongValue(-1)) == -1)
							{
							result = false;
							break;
							}
						}
					else if (field.equals("server_id"))
						{
						if ((spot.serverId = reader.nextIntValue(-1)) == -1)
							{
							result = false;
							break;
							}
						}
					else if (field.equals("deleted"))
						{
						if ((spot.deleted = reader.nextIntValue(-1)) == -1)
							{
							result = false;
							break;
							}
						}
					else if (field.equals("private"))
						{
						if ((spot.isPrivate = reader.nextIntValue(-1)) == -1)
							{
							result = false;
							break;
							}
						}
					else
						{
						result = false;
						break;
						}

					}
				if (result)
					{
					items.add(spot);
					}
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			result = false;
			}

		return result;
		}

	/**
	 * Stays -1 until parseUserSpot has seen a positive spot id.
	 */
	public long getSpotServerId()
		{
		return spotServerId;
		}

	public UserProfile getUserSpot()
		{
		return userSpot;
		}

	/**
	 * Adds the URL to items as a plain String; a non-string value fails the section.
	 */
	private boolean parseRemotePhotoPath()
		{
		boolean result = false;
		try
			{
			String path = reader.nextTextValue();
			if (path == null)
				{
				result = false;
				}
			else
				{
				items.add(path);
				result = true;
				}
			}
		catch (Exception e)
			{

			}

		return result;
		}

	public boolean parse()
		{
		boolean result = false;
		try
			{
			// If the root is not an object the loop is skipped, and serverTime is still -1, so
			// result stays false.
			if (reader.nextToken() == JsonToken.START_OBJECT)
				{
				while (reader.nextToken() != JsonToken.END_OBJECT)
					{
					boolean success = false;
					String field = reader.getCurrentName();
					// A key mapping to NONE leaves success false, so any unrecognised top-level
					// key fails the whole parse.
					switch (ResponseSection.fromLabel(field))
						{
						case USER:
							success = parseUser();
							break;
						case SPOT:
							success = parseSpot(false);
							break;
						case SPOTS:
							success = parseSpots();
							break;
						case LOG:
							success = parseLog(false);
							break;
						case LOGS:
							success = parseLogs();
							break;
						case RESPONSE_CODE:
						case SERVER_TIME:
							success = parseStatusField(field);
							break;
						case COMMUNITY_SPOT:
							success = parseCommunitySpot(false);
							break;
						case COMMUNITY_SPOT_INFO:
							success = parseCommunitySpotInfo();
							break;
						case COMMUNITY_SPOT_PHOTOS:
							success = parseCommunitySpotPhotos();
							break;
						case COMMUNITY_SPOTS:
							success = parseCommunitySpots();
							break;
						case COMMUNITY_LOGS:
							success = parseCommunityLogs();
							break;
						case SPLASH_URLS:
							success = parseSplashUrls();
							break;
						case REMOTE_PHOTO_PATH:
							success = parseRemotePhotoPath();
							break;
						case NONE:
						default:
							break;
						}
					// Stops at the first failed section; items keep whatever earlier sections
					// added.
					if (!success)
						{
						return false;
						}
					}
				}

			// Both status fields must have parsed; for example response_code 201 without
			// server_time gives false.
			if (serverTime >= 0 &&
					responseCode != ResponseCode.UNKNOWN)
				{
				result = true;
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			result = false;
			}
		return result;
		}

	/**
	 * Returns the field itself, so changes made by the caller show up in the parser's list.
	 */
	public ArrayList<Object> getItems()
		{
		return items;
		}

	public ResponseCode getResponseCode()
		{
		return responseCode;
		}

	public long getServerTime()
		{
		return serverTime;
		}

	}
