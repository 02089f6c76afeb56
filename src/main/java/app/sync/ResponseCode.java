/*
 * Maps the numeric codes the server returns to named outcomes, each carrying a message string
 * resource and a deletable flag. ResponseParser turns the response_code field into one of these
 * through fromCode, and any number not listed becomes UNKNOWN.
 */
package app.sync;

import com.lornerex.windsurf.R;

public enum ResponseCode
	{
		SYNC_OK(200, false, R.string.message_sync_ok), 
		SYNC_KO(409, true, R.string.message_sync_ko), 
		SYNC_REGISTRATION_PENDING(303, true, R.string.message_registration_pending),
		COMMAND_OK(201, false, R.string.message_comm_ok), 
		COMMAND_KO(403, true, R.string.message_comm_ko),
		REGISTER_USER_EXIST(100, true, R.string.message_user_exists),
		REGISTER_NEW_USER(306, false, R.string.message_registration_in_progress),
		UNREGISTER_OK(202, false, R.string.message_user_deleted),
		UNREGISTER_KO(404, true, R.string.message_cannot_delete_user),
		COMMON_INVALID_DATA(400, true, R.string.message_invalid_data),
		COMMON_INVALID_PASSWORD(401, true, R.string.message_wrong_password),
		COMMON_USER_DISABLED(402, true, R.string.message_user_disabled),
		COMMON_USER_DELETED(412, true, R.string.message_account_invalid),
		COMMON_SERVER_DOWN(500, true, R.string.message_server_down),
		UNKNOWN(-1, true, R.string.message_generic_error);
	
	private int code;
	private int messageResId;
	/**
	 * True on the KO, error, pending and user-exists constants; false on SYNC_OK, COMMAND_OK,
	 * REGISTER_NEW_USER and UNREGISTER_OK.
	 */
	private boolean deletable;
	
	private ResponseCode(int code, boolean deletable, int messageResId)
		{
		this.code = code;
		this.deletable = deletable;
		this.messageResId = messageResId;
		}
	
	/**
	 * Linear search over all constants. An unlisted code such as 999 falls through to UNKNOWN, and
	 * -1 also gives UNKNOWN because that is UNKNOWN's own code.
	 */
	public static ResponseCode fromCode(int code)
		{
		ResponseCode result = UNKNOWN;
		for (ResponseCode item : values())
			{
			if (item.code == code)
				{
				result = item;
				break;
				}
			}
		return result;
		}

	public int getMessageResId()
		{
		return messageResId;
		}
	
	public boolean isDeletable()
		{
		return deletable;
		}
	
	/**
	 * Appends the numeric code to the constant name, giving for example "SYNC_OK (200)".
	 */
	public String toString()
		{
		return super.toString() + " (" + code + ")";
		}
	}
