package org.quaritix.entry.event;

import org.quaritix.util.WorkDate;

/**
 * Create a default Recurring pattern for a yearly occurance.
 * 
 *
 */
public class Yearly extends Recurring
{
	private final static String PATTERN = "6 5";

	public Yearly(int dayOfMonth, int month, WorkDate starts, WorkDate ends)
	{
		// With dayOfMonth 25 and month 12 the pattern is "6 5 25 12 *".
		super(starts, ends, PATTERN + " " + dayOfMonth + " " + month + " *");
	}
}
