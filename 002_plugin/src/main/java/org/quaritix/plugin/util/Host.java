package org.quaritix.plugin.util;

/**
 * The host the client was started from: the JNLP codebase. Worklets are launched by appending
 * their names to its string form.
 */
public class Host
{
	private final String codebase;

	public Host(String codebase)
	{
		this.codebase = codebase;
	}

	/**
	 * Launch urls are built by concatenating this with a worklet name.
	 */
	public String toString()
	{
		return codebase;
	}
}
