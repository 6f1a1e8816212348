/*
 * Callback for task outcomes; NetResult.check calls trapped when a reply fails.
 */
package org.quaritix.task;

public interface TaskListener 
{
	public void finished (NetResult netResult);
	public void trapped (NetResult netResult);
}
