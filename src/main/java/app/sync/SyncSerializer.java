/*
 * Wraps a Jackson JsonGenerator to write one request body as a single JSON object. Callers call
 * beginRecord to open the object, then any write methods to add fields to it, then finish to close
 * and flush it. Public write methods report failure by returning false rather than throwing, while
 * writeLog and the private helpers throw IOException. Records share the server_id, private,
 * last_update and deleted fields through writeRecord.
 */
package app.sync;

import android.net.Uri;
import android.os.Bundle;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class SyncSerializer {
	
	/**
	 * Writes go to the stream passed to the constructor; nothing here closes that stream, only
	 * finish flushes it.
	 */
	protected JsonGenerator writer;
	
	public SyncSerializer(OutputStream out) throws IOException {
		JsonFactory jsonFactory = new JsonFactory();
		writer = jsonFactory.createGenerator(out);
	}
	
	/**
	 * Writes into whichever object is currently open, so the caller must already have started one.
	 */
	private void writeRecord(SyncRecord t) throws IOException {
		writer.writeNumberField( "server_id", t.serverId);
		writer.writeNumberField( "private", t.isPrivate);
		writer.writeNumberField( "last_update", t.lastUpdate);
		writer.writeNumberField( "deleted", t.deleted);
	}
	
	public boolean writePassword(String encryptedPassword) {
		try {
			writer.writeStringField( "password" , encryptedPassword);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Writes a "spots" array with one object per spot. Any exception, including one from a null
	 * list, prints a stack trace and returns false.
	 */
	public boolean writeSpots(ArrayList<SpotSyncRecord> spots) {
		try {
			writer.writeArrayFieldStart("spots");
			for (SpotSyncRecord spot : spots) {
				writeSpot(spot);
			}
			writer.writeEndArray();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private void writeSpot(SpotSyncRecord spot) throws IOException {
		writer.writeStartObject();
		writeRecord(spot);
		writer.writeNumberField("client_id", spot.localId);
		writer.writeStringField("name", spot.name);
		writer.writeStringField("locality", spot.locality);
		writer.writeStringField("description", spot.description);
		writer.writeNumberField("lat", spot.latitude);
		writer.writeNumberField("lon", spot.longitude);
		writer.writeEndObject();
	}
	
	public boolean writeUser(AccountProfile userProfile) {
		// A null profile writes nothing and still returns true. When image is null, the user_image
		// field is left out.
		if (userProfile != null) {
			try {
				
				writer.writeObjectFieldStart("user");
				writer.writeStringField("user_name", userProfile.userName);
				writer.writeStringField("user_frase", userProfile.userPhrase);
				writer.writeStringField("user_home_city", userProfile.homeCity);
				writer.writeStringField("user_country", userProfile.country);
				writer.writeNumberField("last_update", userProfile.lastUpdate);
				writer.writeNumberField("deleted", userProfile.deleted);
				writer.writeNumberField("partecipa_community", userProfile.participatesInCommunity);
				
				if (userProfile.image != null)
					writer.writeStringField("user_image", userProfile.image);
				writer.writeEndObject();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Adds fields to an already open object without opening or closing one; the caller supplies
	 * the braces. Unlike the public methods, it throws IOException.
	 */
	protected void writeLog(LogSyncRecord log) throws IOException {
		writeRecord(log);
		writer.writeNumberField( "client_id", log.localId);
		writer.writeNumberField( LogSyncRecord.TIMESTAMP_KEY, log.timestamp);
		writer.writeNumberField( LogSyncRecord.SCORE_KEY, log.score);
		writer.writeNumberField( LogSyncRecord.LENGTH_KEY, log.length);
		writer.writeStringField( LogSyncRecord.COMMENT_KEY, log.comment);
		writer.writeNumberField( LogSyncRecord.SPOT_CLIENT_ID_KEY, log.spotClientId);
		writer.writeNumberField( LogSyncRecord.SPOT_SERVER_ID_KEY, log.spotServerId);
		writer.writeStringField( LogSyncRecord.FOTO_KEY, log.foto);
	}
	
	public boolean beginRecord() {
		try {
			writer.writeStartObject();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Each command writes its "command" name. Most also write an "arguments" object read from
	 * bundle keys. Only IOException is caught, so commands that read arguments need a non-null
	 * bundle. A missing key yields Bundle's default of 0 or null. A constant not listed in the
	 * switch writes nothing and returns false.
	 */
	public boolean writeCommand(CommandType commandType, Bundle commandArguments) {
		switch (commandType) {
		case GET_COMMUNITY_SPOT:
			try {
				writer.writeStringField("command", CommandType.GET_COMMUNITY_SPOT.getCommandName());
				return true;
			} catch (IOException e) {
				return false;
			}
		case GET_COMMUNITY_SPOT_INFO:
			try {	
				writer.writeStringField("command", CommandType.GET_COMMUNITY_SPOT_INFO.getCommandName());
				writer.writeObjectFieldStart("arguments");
				writer.writeNumberField("lat", commandArguments.getDouble("com.example.logger.lat"));
				writer.writeNumberField("lon", commandArguments.getDouble("com.example.logger.lon"));
				writer.writeEndObject();
				return true;
			} catch (IOException e) {
				return false;
			}
		case GET_COMMUNITY_LOG:
			try {	
				writer.writeStringField("command", CommandType.GET_COMMUNITY_LOG.getCommandName());
				writer.writeObjectFieldStart("arguments");
				writer.writeNumberField("lat", commandArguments.getDouble("com.example.logger.lat"));
				writer.writeNumberField("lon", commandArguments.getDouble("com.example.logger.lon"));
				writer.writeEndObject();
				return true;
			} catch (IOException e) {
				return false;
			}
		case RESEND_PASSWORD:
			try {
			writer.writeStringField("command", CommandType.RESEND_PASSWORD.getCommandName());
			return true;
			} catch (IOException e) {
				return false;
			}
		case CHANGE_PASSWORD:
			try {
				writer.writeStringField("command", CommandType.CHANGE_PASSWORD.getCommandName());
				writer.writeObjectFieldStart("arguments");
				writer.writeStringField("password", commandArguments.getString("com.example.logger.newPassword"));
				writer.writeEndObject();
				return true;
			} catch (IOException e) {
				return false;
			}
		case GET_SPLASH:
			try {
				writer.writeStringField("command", CommandType.GET_SPLASH.getCommandName());
				writer.writeObjectFieldStart("arguments");
				writer.writeNumberField("last_updated", commandArguments.getLong("com.example.logger.splasLastUpdate"));
				writer.writeNumberField("screen_width", commandArguments.getInt("com.example.logger.screenWidth"));
				writer.writeNumberField("screen_height", commandArguments.getInt("com.example.logger.screenHeight"));
				writer.writeEndObject();
				return true;
			} catch (IOException e) {
				return false;
			}
		case PHOTO_SUBMIT:	
			try {	
				writer.writeStringField("command", CommandType.PHOTO_SUBMIT.getCommandName());
				writer.writeObjectFieldStart("arguments");
				writer.writeNumberField("log_server_id", commandArguments.getLong("JsonSerializator.LogId"));
				writer.writeStringField("immagine", commandArguments.getString("JsonSerializator.Base64Bitmap"));
				writer.writeEndObject();
				return true;
			} catch (IOException e) {
				return false;
			}
		case PHOTO_DELETE:	
			try {
				writer.writeStringField("command", CommandType.PHOTO_DELETE.getCommandName());
				writer.writeObjectFieldStart("arguments");
				writer.writeNumberField("log_server_id", commandArguments.getLong("JsonSerializator.LogId"));
				String fotoServerPath = Uri.parse(commandArguments.getString("JsonSerializator.ServerPath")).getLastPathSegment();
				// file name is <prefix>_<photo id>.<extension>
				String[] path = fotoServerPath.split("\\.");
				// For example, "foto_42.jpg" splits on "." to "foto_42", then on "_" to give "42".
				// A name without "_" throws ArrayIndexOutOfBoundsException, which is not caught
				// here.
				path = path[0].split("_");
				writer.writeStringField("foto_server_id", path[1]);
				writer.writeEndObject();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Closes the object opened by beginRecord and flushes the generator. It must be called once
	 * per beginRecord, and it returns false if either step fails.
	 */
	public boolean finish() {
		
		try {
			writer.writeEndObject();
			writer.flush();
			return true;
		} catch (Exception e) {
			  e.printStackTrace();
		}
		
		return false;
	}
}
