/*
 * Adds a schedule pattern string and a start/end window to Event. Both constructors enable the
 * event. The three-argument constructor and the setters pass dates through normalize, which moves
 * starts to hour 3 and ends to hour 9 of the same day, keeping minutes and seconds. Subclasses
 * build the pattern from fixed leading fields plus their own day or month values.
 */
package org.quaritix.entry.event;

import java.util.Calendar;

import org.quaritix.util.WorkDate;

/**
 * Recurring defines a schedule time for an event to occur.
 * 
 *
 */
public abstract class Recurring extends Event
{
	public final static Integer SYSTEM_USER = 1;
	public final static int STARTS_HOUR = 3;
	public final static int ENDS_HOUR = 9;

	private String pattern = null;
	private WorkDate starts = null;
	private WorkDate ends = null;
	private String scheduleId = null;
	private boolean skipHolidays = false;
	private Integer holidayId;

	/**
	 * Leaves starts and ends null; Once uses this and then fills them through the setters.
	 */
	protected Recurring(String pattern)
	{
		this.pattern = pattern;
		this.enabled = true;
	}
	
	protected Recurring(WorkDate starts, WorkDate ends, String pattern) 
	{
		this(pattern);

		this.starts = normalize(starts, STARTS_HOUR);
		this.ends = normalize(ends, ENDS_HOUR);
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public WorkDate getEnds() {
		return ends;
	}

	public void setEnds(WorkDate ends)
	{
		this.ends = normalize(ends, ENDS_HOUR);
	}

	public WorkDate getStarts() {
		return starts;
	}

	public void setStarts(WorkDate starts)
	{
		this.starts = normalize(starts, STARTS_HOUR);
	}

	public String getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	/**
	 * Builds a new WorkDate in the default time zone rather than changing the argument; a null
	 * date throws in setTime. Example: 2:30 pm with ENDS_HOUR becomes 9:30 am of the same day.
	 */
	public WorkDate normalize(WorkDate date, int hour) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		return new WorkDate(cal.getTime());
	}

	public boolean isSkipHolidays()
	{
		return skipHolidays;
	}

	/**
	 * Getter-style alias of isSkipHolidays().
	 * 
	 * @return Whether to skip holidays.
	 */
	public boolean getSkipHolidays()
	{
		return skipHolidays;
	}

	public void setSkipHolidays(boolean skipHolidays)
	{
		this.skipHolidays = skipHolidays;
	}

	public Integer getHolidayId()
	{
		return holidayId;
	}

	public void setHolidayId(Integer holidayId)
	{
		this.holidayId = holidayId;
	}
}
