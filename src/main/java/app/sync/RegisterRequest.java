/*
 * Registers the stored user with the server. The password loaded from UserPrefs is RSA-encrypted
 * with a public key read from "logger_public_key.pem" and sent as the "password" field of a POST
 * body. Last sync is forced to 0, so the X-UltimaSincro header reads 0. The reply must carry
 * REGISTER_NEW_USER, and its server time is returned under the registrationToken key.
 */
package app.sync;

import android.content.Context;
import android.os.Bundle;

import com.lornerex.windsurf.R;
import com.lornerex.utilities.RsaUtils;

import app.sync.error.ErrorCodeException;
import app.sync.error.ResponseException;
import app.sync.error.StatusException;
import app.sync.wind.LogJsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PublicKey;

public class RegisterRequest extends BaseSyncTask {

	public RegisterRequest(Context context, Bundle args) {
		super(context, args);	
		// Runs after the base constructor has loaded the stored value, so it replaces it.
		setLastSync(0);
		setEndpoint("https://www.sync-host.example/sync_register.php");
		setMethod(HttpMethod.POST);
	}

	@Override
	protected void writeRequest(OutputStream outputStream, Bundle args) throws ErrorCodeException, ResponseException, StatusException {
		SyncSerializer writer = null;
		String encryptedPassword;
		try {
			writer = new LogJsonWriter(outputStream);
			if (!writer.beginRecord()) {
				throw new StatusException(R.string.error_while_sending_request);
			}
			// This is the same password that signRequest has already used as the HMAC key before
			// the body is written.
			String keyPwd = getSecretKey();
			if (keyPwd == null || (keyPwd == "") ) {
				throw new ResponseException("Password not set", R.string.error_password_not_set);
			}
			encryptedPassword = encryptPassword(keyPwd);
			// encryptPassword returns null on any failure, so a missing key file or an RSA error
			// ends here.
			if (encryptedPassword == null) {
				throw new ResponseException("Encryption error", R.string.error_cannot_encrypt_password);
			}
			if (!writer.writePassword(encryptedPassword)) {
				throw new StatusException(R.string.error_while_sending_request);
			}
		} catch (IOException e) {
			throw new ErrorCodeException(e, R.string.error_while_sending_request);
		} finally {
			if (writer!=null) {
				writer.finish();
			}
		}
	}

	@Override
	protected Bundle parseResponse(ResponseParser parser) throws ResponseException {
		// The server time is read before the code check, and only returned when the code is
		// REGISTER_NEW_USER.
		long serverTime = parser.getServerTime();
		ResponseCode responseCode = parser.getResponseCode();
		if (responseCode != ResponseCode.REGISTER_NEW_USER) {
			throw new ResponseException("Server responded with an unexpected response code", responseCode);
		}
		Bundle args = new Bundle();
		args.putLong("com.example.tracker.registrationToken", serverTime);
		return args;
	}
	
	/**
	 * Catches every exception, prints it and returns null instead of throwing.
	 */
	private String encryptPassword(String password) {
		String encrypted = null;
		try {
			PublicKey publicKey = RsaUtils.loadPublicKey(getContext(), "logger_public_key.pem");
			encrypted = RsaUtils.encrypt(password, publicKey);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return encrypted;
	}
}
