package org.quaritix.worklet;

import java.util.HashMap;

/**
 * The WorkletContext is shared by every worklet of the client: it holds what one worklet publishes
 * for another to take, and launches worklets.
 * 
 *
 */
public class WorkletContext
{
	/**
	 * Built eagerly; every caller of getInstance shares this one context.
	 */
	private static final WorkletContext instance = new WorkletContext();
	private HashMap<String, Object> items = new HashMap<String, Object>();

	public static WorkletContext getInstance()
	{
		return instance;
	}

	/**
	 * Replaces any value already under the key.
	 */
	public synchronized void publish(String key, Object value)
	{
		items.put(key, value);
	}

	/**
	 * Removes what it returns; a worklet that still needs it publishes it back.
	 */
	public synchronized Object take(String key)
	{
		return items.remove(key);
	}

	/**
	 * The url is the host followed by the worklet's class name; that worklet is created and
	 * started with this context.
	 */
	public void launch(String url, Object arg) throws Exception
	{
		String name = url.substring(url.lastIndexOf('/') + 1);
		// The worklet needs a public no-argument constructor, and go runs on the caller's thread.
		Worklet worklet = (Worklet) Class.forName(name).getDeclaredConstructor().newInstance();
		worklet.go(this);
	}
}
