/*
 * Unchecked exception with an optional integer code, left at 0 when none is given; the sync
 * commands pass a string resource id.
 */
package app.sync.error;

public class StatusException extends RuntimeException {
	// Constructors
	public StatusException () {
		super();
	}
	
	public StatusException (int code) {
		this();
		this.code = code;
	}
	
	public StatusException (String detailMessage) {
		super(detailMessage);
	}
	
	public StatusException (String detailMessage, int code) {
		this(detailMessage);
		this.code = code;
	}
	
	// Property: code
	private int code;
	public int getCode () {
		return this.code;
	}

}
