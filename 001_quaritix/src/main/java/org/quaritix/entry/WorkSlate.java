/*
 * Gathers work requests under a name and holds each request only by its id. The description starts
 * as an empty string rather than null, and toString gives the name.
 */
package org.quaritix.entry;

import java.util.ArrayList;
import java.util.List;

/**
 * A WorkSlate gathers work requests, by their ids, for the users that hold it.
 * 
 *
 */
public class WorkSlate extends Entry
{
	private static final long serialVersionUID = 3388915047232165301L;

	protected String name;
	protected String description = "";
	/**
	 * A new slate starts with an empty, mutable list. AdminClientTest adds a request id to it
	 * before inserting the slate.
	 */
	protected List<Integer> workRequestList = new ArrayList<Integer>();

	public WorkSlate()
	{
	}

	public WorkSlate(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<Integer> getWorkRequestList()
	{
		return workRequestList;
	}

	public void setWorkRequestList(List<Integer> workRequestList)
	{
		this.workRequestList = workRequestList;
	}

	public String toString()
	{
		return name;
	}
}
