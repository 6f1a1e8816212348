/*
 * Holds one status change: the acting user id, the new status, and a stamp of the wall-clock time
 * when the two-argument constructor ran.
 */
package org.quaritix.entry;

import java.io.Serializable;

import org.quaritix.util.WorkDate;

/**
 * Audit defines a coordinate in time for any status event.
 * 
 *
 */
public class Audit implements Serializable
{
	protected WorkDate stamp;
	protected WorkRequest.Status status;
	/**
	 * With the no-argument constructor this stays -1, and the status and stamp stay null.
	 */
	protected Integer byId = -1;

	public Audit()
	{
	}

	public Audit(Integer byId, WorkRequest.Status status)
	{
		this.byId = byId;
		this.status = status;
		this.stamp = new WorkDate(System.currentTimeMillis());
	}

	public Integer getById()
	{
		return byId;
	}

	public WorkDate getStamp()
	{
		return stamp;
	}

	public WorkRequest.Status getStatus()
	{
		return status;
	}
}
