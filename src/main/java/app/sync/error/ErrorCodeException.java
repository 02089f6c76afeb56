/*
 * Unchecked exception carrying an optional integer code; only constructors that take a code store
 * it, and the rest leave getCode at 0.
 */
package app.sync.error;

public class ErrorCodeException extends RuntimeException {
	// Constructors
	public ErrorCodeException () {
		super();
	}
	
	public ErrorCodeException (String detailMessage) {
		super(detailMessage);
	}
	
	public ErrorCodeException (String detailMessage, int error) {
		this(detailMessage);
		// The error value is accepted but not stored
	}

	public ErrorCodeException (String detailMessage, int code, int error) {
		this(detailMessage, error);
		this.code = code;
	}

	public ErrorCodeException (Throwable cause) {
		super(cause);
	}
	
	/**
	 * The sync commands pass a string resource id as the code.
	 */
	public ErrorCodeException (Throwable cause, int code) {
		this(cause);
		this.code = code;
	}

	// Property: code
	private int code;
	public int getCode () {
		return this.code;
	}
}
