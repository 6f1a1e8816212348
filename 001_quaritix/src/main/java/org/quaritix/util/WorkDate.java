package org.quaritix.util;

import java.util.Date;

/**
 * WorkDate is the point in time that entries, audits and events carry.
 * 
 *
 */
public class WorkDate extends Date
{
	private static final long serialVersionUID = 2046357182265329374L;

	/**
	 * Now; XMLEncoder builds a WorkDate this way and then sets its time.
	 */
	public WorkDate()
	{
	}

	public WorkDate(long time)
	{
		super(time);
	}

	public WorkDate(Date date)
	{
		// Keeps only the milliseconds, so a null date throws.
		super(date.getTime());
	}
}
