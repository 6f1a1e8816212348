/*
 * Holds one account: a logname and password used to log in, an optional type, a timestamp and the
 * ids of the services and work slates the account holds. Services and slates are kept as plain
 * Integer ids rather than objects. toString gives the logname, so tables and labels that list
 * accounts show that name.
 */
package org.quaritix.entry;

import java.util.ArrayList;
import java.util.List;

import org.quaritix.util.WorkDate;

/**
 * A User is an account that logs in and holds services and work slates by their ids.
 * 
 *
 */
public class User extends Entry
{
	private static final long serialVersionUID = 7716339164815428771L;

	/**
	 * ADMIN is the only type; a new User leaves type null.
	 */
	public enum Type {
		ADMIN
	}

	protected String logname;
	protected String password;
	protected Type type;
	// Set on logout.
	protected WorkDate stamp;
	/**
	 * These are service ids, not Service objects. ProvisionsFrame2 shows a service only if its id
	 * is in this list. The list starts empty, so a new user holds no services.
	 */
	protected List<Integer> serviceList = new ArrayList<Integer>();
	/**
	 * These are ids of held work slates. The setter stores the given list itself, so the caller
	 * and the user share that list afterwards.
	 */
	protected List<Integer> workSlateList = new ArrayList<Integer>();

	public User()
	{
	}

	public User(String logname, String password)
	{
		this.logname = logname;
		this.password = password;
	}

	public String getLogname()
	{
		return logname;
	}

	public void setLogname(String logname)
	{
		this.logname = logname;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	public WorkDate getStamp()
	{
		return stamp;
	}

	public void setStamp(WorkDate stamp)
	{
		this.stamp = stamp;
	}

	public List<Integer> getServiceList()
	{
		return serviceList;
	}

	public void setServiceList(List<Integer> serviceList)
	{
		this.serviceList = serviceList;
	}

	public List<Integer> getWorkSlateList()
	{
		return workSlateList;
	}

	public void setWorkSlateList(List<Integer> workSlateList)
	{
		this.workSlateList = workSlateList;
	}

	public String toString()
	{
		return logname;
	}
}
