package org.quaritix.entry.event;

import org.quaritix.util.WorkDate;

/**
 * Create a default Recurring pattern for a weekly occurance.
 * 
 *
 */
public class Weekly extends Recurring
{
	private final static String PATTERN = "4 5 * * ";

	public Weekly(int dayOfWeek, WorkDate starts, WorkDate ends)
	{
		// dayOfWeek is appended as the fifth field, so with 2 the pattern is "4 5 * * 2".
		super(starts, ends, PATTERN + dayOfWeek);
	}
}
