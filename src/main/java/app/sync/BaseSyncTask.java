/*
 * Runs one signed HTTP request against the sync server and turns its JSON reply into a Bundle. The
 * constructor loads user, secret key, client id and last sync time from UserPrefs. A subclass then
 * sets the endpoint and method, and execute dispatches to doPost or doGet. Both paths open the
 * connection, set the method and signing headers, and read the response. POST also opens a
 * buffered output stream and lets the subclass write the body through writeRequest. readStream
 * checks the HTTP status and the parsed response code before passing the parser to the subclass's
 * parseResponse. The connection and output stream are instance fields shared by these steps, so
 * calls on one instance must not overlap.
 */
package app.sync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import com.fasterxml.jackson.core.JsonParseException;
import com.lornerex.windsurf.R;
import com.lornerex.service.RequestResult;

import app.cache.UserPrefs;
import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;
import app.sync.wind.LogJsonReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class BaseSyncTask implements RequestResult {
	private Context context;
	private HttpURLConnection connection;
	private URL url;
	private String endpoint;
	private Bundle bundle;
	private OutputStream outputStream;
	private String user;
	private String secretKey;
	private String clientUid;
	/**
	 * Sent as the X-UltimaSincro header on every request; subclasses may override the stored value
	 * after the constructor runs.
	 */
	private long lastSync;
	/**
	 * Must be set by the subclass constructor: a null value makes the switch in execute throw
	 * NullPointerException.
	 */
	private HttpMethod method;
	private UserPrefs settings;
	
	protected enum HttpMethod {
		POST,
		GET
	}
	
	protected BaseSyncTask(Context context, Bundle bundle) {
		this.context = context;
		this.bundle = bundle;
		settings = UserPrefs.getInstance(context);
		setUser(settings.getUsername());
		setSecretKey(settings.getPassword());
		setClientUid(settings.getClientUniqueId());
		setLastSync(settings.getLastSync());
	}
	
	protected Context getContext() {
		return context;
	}
	
	protected long getLastSync() {
		return lastSync;
	}
	
	/**
	 * Called only after a 200 status, a successful parse and a response code that is not
	 * deletable. The Bundle it returns becomes the result of execute.
	 */
	protected abstract Bundle parseResponse(ResponseParser parser)  throws ResponseException;
	/**
	 * The body must be complete and flushed when this returns, because readResponse runs next and
	 * nothing here flushes outputStream.
	 */
	protected abstract void writeRequest(OutputStream outputStream, Bundle args) throws ErrorCodeException, ResponseException, StatusException;
	/**
	 * Hook run in doPost's finally block, before disconnect, whether the request succeeded or
	 * failed; doGet does not call it.
	 */
	protected void afterRequest() {
		
	}
	
	protected void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}
	
	protected void setLastSync(long lastSync) {
		this.lastSync = lastSync;
	}
	
	protected void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
	
	protected String getSecretKey() {
		return this.secretKey;
	}
	
	protected void setUser(String user) {
		this.user = user;
	}
	
	protected void setClientUid(String clientUid) {
		this.clientUid = clientUid;
	}
	
	protected void setMethod(HttpMethod method) {
		this.method = method;
	}
	
	/**
	 * Signs with HMAC-SHA1 keyed by the secret key bytes over the user name followed by the
	 * formatted date. The same date string goes in the Date header so the two always match. Any
	 * failure here, including a null key or user, becomes a ResponseException with the
	 * cannot-encrypt message.
	 */
	private void signRequest() throws ResponseException {
		
		Mac sha1_HMAC;
		
		try {
			sha1_HMAC = Mac.getInstance("HmacSHA1");
			// SecretKeySpec rejects an empty key array with IllegalArgumentException, so an empty
			// password is replaced by a single space.
			if (secretKey.equals("")) {
				secretKey = " ";
			}
			SecretKeySpec secret_key = new SecretKeySpec(secretKey.getBytes(), sha1_HMAC.getAlgorithm());
			sha1_HMAC.init(secret_key);
			
			Date date = new Date();
			// The pattern uses the default locale and time zone, so the header text depends on
			// device settings.
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
	    	String formattedDate = format.format(date);
	    	byte[] response = sha1_HMAC.doFinal((user + formattedDate).getBytes());
			
			connection.setRequestProperty("Date", formattedDate);
			connection.addRequestProperty("X-UltimaSincro", lastSync + "");
			connection.addRequestProperty("X-User", user);
			connection.addRequestProperty("X-Autorizzazione", Base64.encodeToString(response, Base64.NO_WRAP));
			// Stays 0 if the package lookup fails, so the header then reads "Android.0".
			int version = 0;
		    try {
		    	PackageManager manager = getContext().getPackageManager();
		    	PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
		    	version = info.versionCode;
		    } catch (PackageManager.NameNotFoundException e) {}
		    connection.addRequestProperty("X-Client", "Android." + version);
		    connection.addRequestProperty("X-ClientUID", clientUid);
			
		} catch (Exception e) {
			throw new ResponseException("Encryption error", e, R.string.error_cannot_encrypt_password);
		}
	}
	
	private void openConnection() {
		// The sync.server setting, such as http://127.0.0.1:8765, takes the place of the scheme and
		// host of every endpoint.
		String server = System.getProperty("sync.server");
		try {
			url = new URL(server == null ? endpoint : endpoint.replaceFirst("^[a-z]+://[^/]+", server));
		} catch (MalformedURLException e) {
			throw new ErrorCodeException(e, R.string.error_server_cannot_be_reached);
		}
		
		try {
			connection = (HttpURLConnection) url.openConnection();
			// Both timeouts are in milliseconds: 10 s to connect, 20 s between reads.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000); 
		} catch (IOException e) {
			throw new ErrorCodeException(e, R.string.error_server_cannot_be_reached);
		}
	}
	
	private void prepareGet() {
		try {
			connection.setRequestMethod("GET");
			signRequest();
			
		} catch (ProtocolException e) {
			// setRequestMethod throws IllegalStateException if the connection is already
			// connected.
			throw new ErrorCodeException(e, R.string.error_while_sending_request);
		} catch (IllegalStateException e) {
			throw new ErrorCodeException(e, R.string.error_while_sending_request);
		}
	}
	
	private void preparePost() throws ErrorCodeException, ResponseException  {
		// getOutputStream needs doOutput to be true, so this must run before openOutputStream.
		connection.setDoOutput(true);
		try {
			connection.setRequestMethod("POST");
			signRequest();
			
		} catch (ProtocolException e) {
			throw new ErrorCodeException(e, R.string.error_while_sending_request);
		} catch (IllegalStateException e) {
			throw new ErrorCodeException(e, R.string.error_while_sending_request);
		} 
	}
	
	private void openOutputStream() throws ErrorCodeException {
		try {
			outputStream = new BufferedOutputStream(connection.getOutputStream());
		} catch (IOException e) {
			throw new ErrorCodeException(e, R.string.error_server_cannot_be_reached);
		}
	}
	
	private Bundle readResponse() {
		try {
			int responseCode = connection.getResponseCode();
			BufferedInputStream in;
			// Any status other than 200 takes the error stream only so that readStream can reject
			// it by code; that body is never parsed.
			if (responseCode == 200) {
				in = new BufferedInputStream(connection.getInputStream());
			} else {
				in = new BufferedInputStream(connection.getErrorStream());
			}
			return readStream(responseCode, in); 
		} catch (IOException e) {
			throw new ErrorCodeException(e, R.string.error_while_processing_response);
		}
	}
	
	protected Bundle readStream(int responseCode, InputStream in) throws ErrorCodeException, ResponseException, StatusException {
		// For example, a 500 reply throws an ErrorCodeException that carries 500, before any JSON
		// is read.
		if (responseCode != 200) {
			throw new ErrorCodeException("HTTP Error", R.string.error_server_respondend_with_an_error, responseCode);
		}
		
		ResponseParser reader;
		ResponseCode code = ResponseCode.UNKNOWN;
		
		try {
			reader = new LogJsonReader(in);
		} catch (JsonParseException e) {
			throw new StatusException("Deserialization error", R.string.error_while_processing_response);
		} catch (IOException e) {
			throw new ErrorCodeException(e, R.string.error_while_processing_response);
		}
		
		boolean parsed = reader.parse();
		if (!parsed) {
			throw new StatusException("Deserialization error", R.string.error_while_processing_response);
		}
		
		code = reader.getResponseCode();
		// A well-formed reply whose code is deletable is rejected here, so subclasses only ever
		// see the other codes.
		if (code.isDeletable()) {
			throw new ResponseException("Server responded with an error ", code);
		}
		
		return parseResponse(reader);
	}
	
	protected Bundle doPost() {
		try {
	
			openConnection();
			// Method and signing headers must be set before openOutputStream, because
			// getOutputStream connects and request properties can no longer change after that.
			preparePost();
			openOutputStream();
			writeRequest(outputStream, bundle);
			
			return readResponse();
		} catch (ErrorCodeException e) {
			throw e;
		} catch (ResponseException e) {
			throw e;
		} catch (StatusException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new StatusException(R.string.error_while_caching_response);
		} finally {
			afterRequest();
			// The null check covers a first call whose openConnection failed before the field was
			// assigned.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	protected Bundle doGet() {
		try {
			openConnection();
			prepareGet();
			return readResponse();
		} catch (ErrorCodeException e) {
			throw e;
		} catch (ResponseException e) {
			throw e;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	

	@Override
	public Bundle execute() {
		switch (method) {
			case POST:
				return doPost();
			case GET:
				return doGet();
		}
		return null;
	}

}
