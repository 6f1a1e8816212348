/*
 * Base for scheduled work: a WorkRequest template, the last firing time, a work slate id, a
 * service id and an enabled flag. The flag defaults to false here, and Recurring's constructors
 * set it to true. Subclasses supply the timing.
 */
package org.quaritix.entry.event;

import org.quaritix.entry.Entry;
import org.quaritix.entry.WorkRequest;
import org.quaritix.util.WorkDate;

/**
 * Event defines work occurring at some schedule.
 * 
 *
 */
public abstract class Event extends Entry
{
	/**
	 * Starts null; only setLastFired changes it.
	 */
	protected WorkDate lastFired = null;
	protected WorkRequest template = null;
	protected Integer workSlateId = -1;
	protected Integer serviceId = -1;
	protected boolean enabled = false;

	/**
	 * Getter-style alias of isEnabled().
	 * 
	 * @return true or false.
	 */
	public boolean getEnabled()
	{
		return enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public WorkRequest getTemplate() {
		return template;
	}

	public void setTemplate(WorkRequest template) {
		this.template = template;
	}

	public Integer getWorkSlateId() {
		return workSlateId;
	}

	public void setWorkSlateId(Integer workSlateId) {
		this.workSlateId = workSlateId;
	}

	public WorkDate getLastFired() {
		return lastFired;
	}

	public void setLastFired(WorkDate lastFired) {
		this.lastFired = lastFired;
	}

	public String toString()
	{
		// template starts null, so this throws NullPointerException until setTemplate is called.
		return template.getDescr();
	}

	public Integer getServiceId() {
		return serviceId;
	}

	public void setServiceId(Integer serviceId) {
		this.serviceId = serviceId;
	}
}
