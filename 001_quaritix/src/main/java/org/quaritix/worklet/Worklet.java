package org.quaritix.worklet;

/**
 * A Worklet is a unit of the client that a WorkletContext launches by name.
 * 
 *
 */
public interface Worklet
{
	/**
	 * Runs on the launching thread; all input comes from the shared context.
	 */
	public void go(WorkletContext context);
}
