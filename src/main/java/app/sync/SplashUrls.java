/*
 * Empty serializable type with no fields or behaviour of its own.
 */
package app.sync;

import java.io.Serializable;

public class SplashUrls implements Serializable
	{
	}
