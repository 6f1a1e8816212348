package org.quaritix.util;

/**
 * Logger writes the client's trace to standard output while it is enabled.
 * 
 *
 */
public class Logger
{
	/**
	 * On from the start; while it is off, the errors Helper logs are lost too.
	 */
	private static boolean enabled = true;

	public static void setEnabled(boolean enabled)
	{
		Logger.enabled = enabled;
	}

	public static void log(String message)
	{
		if (enabled)
			System.out.println(message);
	}
}
