/*
 * Abstract base for repositories, each set up by calling init with a Properties set.
 */
package org.quaritix.repos.mongo;

import java.util.Properties;

public abstract class Repository
{
	public abstract void init (Properties properties) throws Exception;
}
