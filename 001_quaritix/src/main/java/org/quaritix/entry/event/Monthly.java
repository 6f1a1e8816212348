package org.quaritix.entry.event;

import org.quaritix.util.WorkDate;

/**
 * Create a default Recurring pattern for a monthly occurance.
 * 
 *
 */
public class Monthly extends Recurring
{
	private final static String PATTERN = "5 5";

	public Monthly(int dayOfMonth, WorkDate starts, WorkDate ends)
	{
		// With dayOfMonth 15 the pattern becomes "5 5 15 * *".
		super(starts, ends, PATTERN + " " + dayOfMonth + " * *");
	}
}
