/*
 * Generic in-memory store of entries, with ids handed out from a counter and a bounded ring of
 * replaced or deleted entries. insert(Entry, WorkDate) gives a new entry (id -1) the next id, or
 * replaces a stored entry that has the same id. insert(Entry) appends restored entries as they are
 * and takes a NextId as the counter value. update and delete find entries by id. The modifying
 * methods are synchronized, but getList returns the live list.
 */
package org.quaritix.repos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.quaritix.entry.Entry;
import org.quaritix.entry.NextId;
import org.quaritix.util.Helper;
import org.quaritix.util.WorkDate;

/**
 * All of the object Repositories are implemented based on top of the Repository class.
 * 
 *
 */
public abstract class Repository<T> extends Entry implements Serializable
{
	public enum Status {
		OK,
		FAILED
	}

	private static final long serialVersionUID = -3080391006009040294L;
	public static final int MAX_RECYCLE = 10;
	protected List<T> list = new ArrayList<T>();
	protected List<Object> recyclables = new ArrayList<Object>();
	protected int recycleIndex = 0;
	protected boolean recycleFull = false;
	protected boolean resident = false;
	private String title;
	private Integer nextId = 0;
	private boolean initialized = false;

	public Repository(String title)
	{
		this.title = title;
	}

	public void init(Properties props)
	{
		setInitialized();
	}

	/**
	 * Write an object to the list. If it already exists then replace it.
	 *
	 * @param entry
	 * @return Status (OK or FAILED)
	 */
	public synchronized Status insert(Entry entry, WorkDate currTime)
	{
		// A saved id that matches no stored entry fails; such an entry is not added.
		if (entry.getId().intValue() != -1)
		{
			for (int i = 0; i < list.size(); ++i)
			{
				Entry ent = (Entry) list.get(i);
				if (ent.equals(entry))
				{
					// A null time leaves the entry's update date as it is, and this path never
					// changes the repository's own updateDate.
					if (currTime != null)
						entry.setUpdateDate(currTime);

					list.set(i, (T) entry);
					// The displaced object, not the incoming one, goes into the recycle ring.
					recycle(ent);
					return Repository.Status.OK;
				}
			}
			return Repository.Status.FAILED;
		}
		// Example: with nextId 7 the entry gets id 7 and the counter becomes 8; delete does not
		// lower it.
		entry.setId(nextId);
		entry.setUpdateDate(currTime);
		updateDate = currTime;
		++nextId;
		list.add((T) entry);
		return Repository.Status.OK;
	}

	/**
	 * The insert operation without an update time. This is used when restoring a
	 * file into this object.
	 *
	 * @param entry Object to insert to repository.
	 * @return Operation status code result.
	 */
	public synchronized Status insert(Entry entry)
	{
		Integer id = entry.getId();
		// A NextId carries the saved counter in its id and is not stored in the list. Other
		// entries are appended without any id check.
		if (entry instanceof NextId)
		{
			this.setNextId(id);
			return Repository.Status.OK;
		}
		list.add((T) entry);
		return Repository.Status.OK;
	}

	public synchronized Status delete(Entry match, WorkDate currTime)
	{
		// An unsaved entry (id -1) cannot match anything.
		if (match.getId().intValue() == -1)
		{
			return Repository.Status.FAILED;
		}
		for (int i = 0; i < list.size(); ++i)
		{
			Entry entry = (Entry) list.get(i);
			// Compares ids directly; only the first match is removed.
			if (entry.getId().equals(match.getId()))
			{
				list.remove(i);
				recycle(entry);
				updateDate = currTime;
			
				return Repository.Status.OK;
			}
		}
		return Repository.Status.FAILED;
	}

	public synchronized Status update(Entry entry, WorkDate currTime)
	{
		// Check for exists with the correct store
		for (int i = 0; i < list.size(); ++i)
		{
			Entry fromStore = (Entry) list.get(i);
			if (!fromStore.getId().equals(entry.getId()))
			{
				continue;
			}

			// Replace current store
			list.set(i, (T) entry);
			recycle(fromStore);
			// Unlike the replace path of insert, this sets the update date even when currTime is
			// null.
			entry.setUpdateDate(currTime);
			updateDate = currTime;
			return Repository.Status.OK;
		}
		return Repository.Status.FAILED;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public List<T> getList()
	{
		return list;
	}

	public void setList(List<T> list)
	{
		this.list = list;
	}

	public WorkDate getUpdateDate()
	{
		return updateDate;
	}

	public void setUpdateDate(WorkDate updateDate) {
		this.updateDate = updateDate;
	}

	public int getSize() 
	{
		return list.size();
	}

	protected boolean isInitialized() 
	{
		return initialized;
	}

	protected void setInitialized() 
	{
		this.initialized = true;
	}

	/**
	 * Track the last MAX_RECYCLE entries.
	 * 
	 * @param entry
	 */
	protected void recycle(Entry entry)
	{
		// Ring of MAX_RECYCLE slots: the first 10 calls append. The 11th resets the index to 0,
		// sets recycleFull and overwrites slot 0, and later calls keep overwriting the oldest
		// copy.
		if (recycleIndex >= MAX_RECYCLE) 
		{
			recycleIndex = 0;
			recycleFull = true;
		}
		// Stores whatever Helper.copy returns for the entry.
		Object copy = Helper.copy(entry);
		if (!recycleFull)
			recyclables.add(copy);
		else
			recyclables.set(recycleIndex, copy);

		++recycleIndex;
	}

	public List<Object> getRecyclables()
	{
		return recyclables;
	}

	/**
	 * Points one past the slot written last, so it can read 10 until the next recycle resets it.
	 */
	public int getRecycleIndex() 
	{
		return this.recycleIndex;
	}

	public boolean isResident() 
	{
		return resident;
	}

	public void setResident(boolean resident)
	{
		this.resident = resident;
	}

	public Integer getNextId()
	{
		return nextId;
	}

	public void setNextId(Integer nextId) 
	{
		this.nextId = nextId;
	}

	public String toString()
	{
		return title;
	}
}
