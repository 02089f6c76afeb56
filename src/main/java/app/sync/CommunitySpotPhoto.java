/*
 * Serializable holder for one community spot photo path parsed from a response.
 */
package app.sync;

import java.io.Serializable;

public class CommunitySpotPhoto implements Serializable
	{
	public String path;
	}
