/*
 * Maps each sync command to the name string sent to the server; writers pass a constant and read
 * its wire name through getCommandName.
 */
package app.sync;

public enum CommandType {
	// Enum values
	GET_COMMUNITY_LOG			("comm_community_global_log"),
	GET_COMMUNITY_SPOT_INFO		("comm_community_global_spot_info"),
	GET_COMMUNITY_SPOT			("comm_community_global_spot"),
	RESEND_PASSWORD				("comm_user_resend_password"),
	CHANGE_PASSWORD				("comm_change_password"),
	GET_SPLASH					("comm_get_splash"),
	PHOTO_SUBMIT				("comm_log_photo_submit"),
	PHOTO_DELETE				("comm_log_photo_delete")
	;
	
	// Constructors
	CommandType(String command) {
		// Set once per constant; no member changes it afterwards.
		this.commandName = command;
	}
	
	// Property: commandName
	private String commandName;
	public String getCommandName () {
		return this.commandName;
	}
}
