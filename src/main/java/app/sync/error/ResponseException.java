/*
 * Unchecked exception for a bad server reply, carrying an optional integer code and an optional
 * ResponseCode. Each constructor sets at most one of the two, leaving the other at 0 or null.
 */
package app.sync.error;

import app.sync.ResponseCode;

public class ResponseException extends RuntimeException {
	// Constructors
	public ResponseException () {
		super();
		this.response = null;
	}
	
	public ResponseException (String detailMessage) {
		super(detailMessage);
		this.response = null;
	}

	/**
	 * Response stays null because the one-argument constructor sets it so.
	 */
	public ResponseException (String detailMessage, int code) {
		this(detailMessage);
		this.code = code;
	}

	/**
	 * Used by the sync commands when the reply's code is not COMMAND_OK; code stays 0.
	 */
	public ResponseException (String detailMessage, ResponseCode response) {
		super(detailMessage);
		this.response = response;
	}

	public ResponseException (String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.response = null;
	}
	
	public ResponseException (String detailMessage, Throwable throwable, int code) {
		this(detailMessage, throwable);
		this.code = code;
	}
	
	public ResponseException (Throwable throwable) {
		super(throwable);
		this.response = null;
	}
	
	// Property: code
	private int code;
	public int getCode () {
		return this.code;
	}
	
	// Property: response
	private ResponseCode response;
	public ResponseCode getResponse () {
		return this.response;
	}
}
