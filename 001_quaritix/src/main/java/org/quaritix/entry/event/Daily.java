package org.quaritix.entry.event;

import org.quaritix.util.WorkDate;

/**
 * Create a default Recurring pattern for a daily occurance.
 * 
 *
 */
public class Daily extends Recurring
{
	/**
	 * Five cron-style fields; every subclass pattern shares this shape with a different first
	 * field.
	 */
	private final static String PATTERN = "1 5 * * *";

	public Daily(WorkDate starts, WorkDate ends)
	{
		super(starts, ends, PATTERN);
	}
}
