package app.sync;

import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Builds the request body field by field through writer. Public methods report failure as false
 * instead of throwing, so callers turn false into their own errors.
 */
public class SyncSerializer {
	
	protected b.a.a.a.d writer;
	
	public SyncSerializer(OutputStream out) throws UnsupportedEncodingException {
		b.a.a.a.b_2 jsonFactory = new b.a.a.a.b_2();
		writer = jsonFactory.a(out);
	}
	
	private void writeRecord(SpotBase t) {
		writer.a( "server_id", t.serverId);
		writer.a( "private", t.length);
		writer.a( "last_update", t.clientId);
		writer.a( "deleted", t.score);
	}
	
	/**
	 * Returns false on IOException. The password is written exactly as given.
	 */
	public boolean writePassword(String encryptedPassword) {
		try {
			writer.a( "password" , encryptedPassword);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * An empty list still writes the "spots" entry with no elements. Any exception, not only
	 * IOException, yields false.
	 */
	public boolean writeSpots(ArrayList<Spot3> spots) {
		try {
			writer.b("spots");
			for (Spot3 spot : spots) {
				writeSpot(spot);
			}
			writer.o();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private void writeSpot(Spot3 spot) {
		writer.r();
		writeRecord(spot);
		writer.a("client_id", spot.timestamp);
		writer.a("name", spot.name);
		writer.a("locality", spot.locality);
		writer.a("description", spot.description);
		writer.a("lat", spot.latitude);
		writer.a("lon", spot.longitude);
		writer.p();
	}
	
	/**
	 * A null profile writes nothing and still counts as success. "user_image" is left out when
	 * image is null, while the other fields are written as they are.
	 */
	public boolean writeUser(UserProfile2 userProfile) {
		if (userProfile != null) {
			try {
				
				writer.d("user");
				writer.a("user_name", userProfile.userName);
				writer.a("user_frase", userProfile.userPhrase);
				writer.a("user_home_city", userProfile.homeCity);
				writer.a("user_country", userProfile.country);
				writer.a("last_update", userProfile.lastUpdate);
				writer.a("deleted", userProfile.deleted);
				writer.a("partecipa_community", userProfile.participatesInCommunity);
				
				if (userProfile.image != null)
					writer.a("user_image", userProfile.image);
				writer.p();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		return true;
	}
	
	protected void writeLog(Spot2 log) {
		writeRecord(log);
		writer.a( "client_id", log.timestamp);
		writer.a( Spot2.TIMESTAMP_KEY, log.timestamp2);
		writer.a( Spot2.SCORE_KEY, log.score2);
		writer.a( Spot2.LENGTH_KEY, log.length2);
		writer.a( Spot2.COMMENT_KEY, log.comment);
		writer.a( Spot2.SPOT_CLIENT_ID_KEY, log.clientId2);
		writer.a( Spot2.SPOT_SERVER_ID_KEY, log.serverId2);
		writer.a( Spot2.FOTO_KEY, log.foto);
	}
	
	public boolean beginRecord() {
		try {
			writer.r();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Each branch catches only IOException. An unlisted command type returns false, and a null
	 * commandType throws NullPointerException from the switch. Bundle getters return 0 for missing
	 * numeric keys, so absent coordinates go out as 0.0. args may be null only for
	 * GET_COMMUNITY_SPOT and RESEND_PASSWORD, which never read it.
	 */
	public boolean writeCommand(CommandType commandType, Bundle commandArguments) {
		switch (commandType) {
		case GET_COMMUNITY_SPOT:
			try {
				writer.a("command", CommandType.GET_COMMUNITY_SPOT.getCommandName());
				return true;
			} catch (IOException e) {
				return false;
			}
		case GET_COMMUNITY_SPOT_INFO:
			try {	
				writer.a("command", CommandType.GET_COMMUNITY_SPOT_INFO.getCommandName());
				writer.d("arguments");
				writer.a("lat", commandArguments.getDouble("com.example.tracker.lat"));
				writer.a("lon", commandArguments.getDouble("com.example.tracker.lon"));
				writer.p();
				return true;
			} catch (IOException e) {
				return false;
			}
		case GET_COMMUNITY_LOG:
			try {	
				writer.a("command", CommandType.GET_COMMUNITY_LOG.getCommandName());
				writer.d("arguments");
				writer.a("lat", commandArguments.getDouble("com.example.tracker.lat"));
				writer.a("lon", commandArguments.getDouble("com.example.tracker.lon"));
				writer.p();
				return true;
			} catch (IOException e) {
				return false;
			}
		case RESEND_PASSWORD:
			try {
			writer.a("command", CommandType.RESEND_PASSWORD.getCommandName());
			return true;
			} catch (IOException e) {
				return false;
			}
		case CHANGE_PASSWORD:
			try {
				writer.a("command", CommandType.CHANGE_PASSWORD.getCommandName());
				writer.d("arguments");
				writer.a("password", commandArguments.getString("com.example.tracker.newPassword"));
				writer.p();
				return true;
			} catch (IOException e) {
				return false;
			}
		case GET_SPLASH:
			try {
				writer.a("command", CommandType.GET_SPLASH.getCommandName());
				writer.d("arguments");
				writer.a("last_updated", commandArguments.getLong("com.example.tracker.splasLastUpdate"));
				writer.a("screen_width", commandArguments.getInt("com.example.tracker.screenWidth"));
				writer.a("screen_height", commandArguments.getInt("com.example.tracker.screenHeight"));
				writer.p();
				return true;
			} catch (IOException e) {
				return false;
			}
		case PHOTO_SUBMIT:	
			try {	
				writer.a("command", CommandType.PHOTO_SUBMIT.getCommandName());
				writer.d("arguments");
				writer.a("log_server_id", commandArguments.getLong("JsonSerializator.LogId"));
				writer.a("immagine", commandArguments.getString("JsonSerializator.Base64Bitmap"));
				writer.p();
				return true;
			} catch (IOException e) {
				return false;
			}
		case PHOTO_DELETE:	
			try {
				writer.a("command", CommandType.PHOTO_DELETE.getCommandName());
				writer.d("arguments");
				writer.a("log_server_id", commandArguments.getLong("JsonSerializator.LogId"));
				String fotoServerPath = Uri.parse(commandArguments.getString("JsonSerializator.ServerPath")).getLastPathSegment();
				// file name is <prefix>_<photo id>.<extension>
				String[] path = fotoServerPath.split("\\.");
				// Example: "photo_42.jpg" becomes "photo_42" and then "42". A name without "_"
				// makes path[1] throw ArrayIndexOutOfBoundsException, which this catch does not
				// handle.
				path = path[0].split("_");
				writer.a("foto_server_id", path[1]);
				writer.p();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Any failure is printed and reported as false, never thrown. This lets it run in a finally
	 * block without hiding an earlier exception.
	 */
	public boolean finish() {
		
		try {
			writer.p();
			writer.flush();
			return true;
		} catch (Exception e) {
			  e.printStackTrace();
		}
		
		return false;
	}
}
