/*
 * Builds a one-time schedule whose day and month fields come from the given date, with starts and
 * ends both set to that date.
 */
package org.quaritix.entry.event;

import java.util.Calendar;

import org.quaritix.util.WorkDate;

/**
 * Create a default Recurring pattern for a one-time occurance.
 * 
 *
 */
public class Once extends Recurring
{
	public Once(WorkDate at)
	{
		super("");

		Calendar cal = Calendar.getInstance();
		cal.setTime(at);

		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;

		// Calendar.MONTH counts from zero, hence the +1 above: 14 March gives "0 5 14 3 *".
		super.setPattern("0 5 " + day + " " + month + " *");
		super.setStarts(at);
		super.setEnds(at);
	}
}
