package org.quaritix.entry.event;

import org.quaritix.util.WorkDate;

/**
 * Create a default Recurring pattern for a weekday occurance.
 * 
 *
 */
public class Weekdays extends Recurring
{
	private final static String PATTERN = "3 5 * * 1-5";

	public Weekdays(WorkDate starts, WorkDate ends)
	{
		// Field five, 1-5, limit firing to Monday through Friday.
		super(starts, ends, PATTERN);
	}
}
