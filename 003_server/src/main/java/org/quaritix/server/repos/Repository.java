/*
 * An abstract in-memory store of entries, meant to be held as Prevayler-persisted state. insert,
 * update and delete are synchronized on the instance and find entries by equals or by id. Each
 * entry they replace or remove goes to recycle, which keeps the latest MAX_RECYCLE of them in a
 * ring buffer. The static fetch and insert helpers reach a repository by name, running a query or
 * an insert transaction through a Prevayler instance.
 */
package org.quaritix.server.repos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.quaritix.entry.Entry;
import org.quaritix.server.store.query.GenericQuery;
import org.quaritix.server.store.trans.InsertTransaction;
import org.quaritix.util.WorkDate;

/**
 * Class for capturing prevayler persisted object data
 *
 */
public abstract class Repository<T> implements Serializable {

	/**
	 * Size of the recycle ring: the eleventh recycled entry overwrites slot 0.
	 */
	public static final int MAX_RECYCLE = 10; 
	private static Logger logger = Logger.getLogger (Repository.class);	
	
	private static final long serialVersionUID = -3080391006009040294L;
	protected List<T>  list = new ArrayList<T>();
	protected List<T> recyclables = new ArrayList<T>();
	/**
	 * recycleIndex is the next slot to fill; recycleFull turns true once the index wraps, after
	 * which slots are overwritten rather than appended.
	 */
	protected int     recycleIndex = 0;
	protected boolean recycleFull = false;
	private String    title;
	/**
	 * Next id given to a new entry; it only grows, so ids freed by delete are not handed out again
	 * by this instance.
	 */
	private int       objId = 0;
	/**
	 * Set by a new-entry insert with a time, by update and by delete; an insert that replaces an
	 * entry leaves it unchanged.
	 */
	private WorkDate updateDate;	
	private boolean   initialized = false;

	public Repository (String title) {
		this.title = title;
	}			
	
	/**
	 * @param props
	 */
	public void init (Properties props) {
		setInitialized();
	}
	
	/**
	 * 
	 * @param data
	 * @param time
	 * @return
	 */
	public synchronized Status insert (Entry data, WorkDate time) {
		logger.info ("INSERT invoked on " + this + " num entries = " + list.size());
		Integer id = data.getId();
		logger.info ("inserting '" + data + "' id = " + id);
		// An id of -1 marks a new entry; any other id must match a stored entry by equals, or
		// FAILED is returned and nothing is added.
		if (id.intValue() != -1) {
			for (int i = 0; i < list.size(); i++) {
				Entry e = (Entry) list.get(i);
				if (e.equals(data)) {
					if (time != null)
						data.setUpdateDate (time);
					list.set (i, (T) data);
					recycle (e);
					logger.info ("updated entry id = " + id + " num entries = " + list.size());
					return Status.OK;
				}
			}
			logger.error ("insert FAILED entry id = " + id + " not in " + this + 
					" insert failed");
			return Status.FAILED;
		} else {
			// A null time means an import: the entry keeps its own id and neither the counter nor
			// updateDate changes. With a time and objId 5, the entry gets id 5 and the counter
			// becomes 6.
			if (time != null) {
				data.setId(objId);
				data.setUpdateDate (time);
				updateDate = time;
				objId++;
			}
			list.add((T) data);
			if (time != null)
				logger.info ("inserted NEW entry id = " + data.getId() + 
						" into " + this + " num entries = " + list.size());
			else
				logger.info ("imported entry id = " + data.getId() + 
						" into " + this + " num entries = " + list.size());
			return Status.OK;
		}		
	}

	/**
	 * 
	 * @param data
	 * @param time
	 * @return
	 */
	public synchronized Status delete (Entry data, WorkDate time) {
		logger.info ("DELETE invoked on " + this + " num entries = " + list.size());
		Integer id = data.getId();
		// Entries with id -1 are never stored, so deleting one is rejected without a search.
		if (id.intValue() == -1) {
			logger.info ("delete FAILED invalid entry id = " + id);
			return Status.FAILED;
		}
		logger.info ("deleting '" + data + "' id = " + id);
		for (int i = 0; i < list.size(); i++) {
			Entry e = (Entry) list.get(i);
			// Ids are compared with Integer.equals, so values match even when the boxed objects
			// differ.
			if (e.getId().equals(data.getId())) {
				list.remove (i);
				recycle (e);
				updateDate = time;
				logger.info ("deleted entry id = " + id + " num entries = " + list.size());
				return Status.OK;
			}
		}
		logger.error ("delete FAILED entry id = " + id + " not found");
		return Status.FAILED;
	}
	
	/**
	 * 
	 * @param data
	 * @param time
	 * @return
	 */
	public synchronized Status update (Entry data, WorkDate time) {
		logger.info ("UPDATE invoked on " + this + " num entries = " + list.size());
		Integer id = data.getId();
		logger.info ("updating '" + data + "' id = " + id + " in " + this);
		// Unlike insert, update matches by id, not by equals, and has no -1 check; no match
		// returns FAILED.
		for (int i = 0; i < list.size(); i++) {
			Entry e = (Entry) list.get(i);
			if (e.getId().equals(data.getId())) {
				logger.info ("entry id = " + id + " updated at repos list index " + i);
				list.set (i, (T) data);
				recycle (e);
				data.setUpdateDate(time);
				updateDate  = time;
				logger.info ("updated entry id = " + id + " num entries = " + list.size());
				return Status.OK;
			}
		}
		logger.error ("update FAILED entry id = " + id + " not found");
		return Status.FAILED;
	}
	

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @return the list
	 */
	public List<T> getList() {
		// Returns the field itself, so callers that change it change the repository.
		return list;
	}
	/**
	 * @param list the list to set
	 */
	public void setList(List<T> list) {
		this.list = list;
	}
	/**
	 * @return the updateDate
	 */
	public WorkDate getUpdateDate() {
		return updateDate;
	}
	/**
	 * @param updateDate the updateDate to set
	 */
	public void setUpdateDate(WorkDate updateDate) {
		this.updateDate = updateDate;
	}
	
	/**
	 * @return
	 */
	public int getSize() {
		return list.size();
	}

	/**
	 * @return the initialized
	 */
	protected boolean isInitialized() {
		return initialized;
	}

	/**
	 * Marks this repository as initialized.
	 */
	protected void setInitialized() {
		this.initialized = true;
	}
	
	/**
	 * Stores a replaced or removed entry in a ring buffer of MAX_RECYCLE slots.
	 */
	protected void recycle (Entry o) {
		// Wrap-around: after ten recycles the list holds slots 0 to 9 and the index is 10; the
		// next call resets it to 0 and overwrites slot 0.
		if (recycleIndex >= MAX_RECYCLE) {
			recycleIndex = 0;
			recycleFull  = true;
		}
		if (!recycleFull) {
			recyclables.add ((T) o);
		} else {
			recyclables.set (recycleIndex, (T) o);
		}
		logger.info ("recycled '" + o + "' into index = " + recycleIndex + " full = " + recycleFull);
		recycleIndex++;
	}

	/**
	 * @return the recyclables
	 */
	public List<T> getRecyclables() {
		return recyclables;
	}

	/**
	 * @return the recycleIndex
	 */
	public int getRecycleIndex() {
		return recycleIndex;
	}

	/**
	 * Fetches an Entry from the named Repository
	 * @param name
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public static Entry fetch (String name, Integer id, Prevayler prevayler) 
		throws Exception {
		// A negative id returns null without running a query.
		if (id < 0) return null;
		// For id 7 this gives "/list [ id = 7 ]", a criteria on the repository's list field.
		String criteria = "/list [ id = " + id + " ]";
		GenericQuery entry = new GenericQuery (name, criteria);
		ArrayList list = (ArrayList) prevayler.execute (entry);
		// No match gives null; otherwise the first result is returned.
		if (list.size() == 0) return null;
		return (Entry) list.get(0);
	}	
	
	/**
	 * Inserts into the specified repository an entry and returns the inserted
	 * entry id
	 * @param entry
	 * @return
	 * @throws Exception
	 */
	public static Integer insert (String repos, Entry entry, Prevayler prevayler) 
		throws Exception {
		InsertTransaction insert = 
			new InsertTransaction (repos, entry);
		ArrayList list = (ArrayList) prevayler.execute (insert);
		// The transaction's result list is cast and its first element read as the new entry's id.
		Integer id = (Integer) list.get(0);		
		return id;
	}
	
	public static enum Status {
		OK,
		FAILED
	}		
	
}
