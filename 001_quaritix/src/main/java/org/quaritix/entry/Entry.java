/*
 * Base state for every stored record: an id, user ids for the creator and last updater, creation
 * and update stamps, and a brand string. The id and both user ids start at -1. Repository.insert
 * treats an id of -1 as a new record and matches existing records through equals.
 */
package org.quaritix.entry;

import java.io.Serializable;

import org.quaritix.util.WorkDate;

/**
 * Entry is extended for all entries.
 * 
 *
 */
public abstract class Entry implements Serializable
{
	private static final long serialVersionUID = -4904520442182013306L;
	protected Integer id = new Integer(-1);
	protected WorkDate updateDate;
	protected Integer createUserId = new Integer(-1);
	protected Integer updateUserId = new Integer(-1);
	/**
	 * Stamped when the object is built; restored data can overwrite it through setCreateDate.
	 */
	protected WorkDate createDate = new WorkDate(System.currentTimeMillis());
	protected String brand = null;

	protected Entry() 
	{
		// getClass() gives the concrete subclass, so a WorkRequest records its own class name, not
		// Entry's.
		this.brand = this.getClass().getName();
	}

	public Integer getId()
	{
		return id;
	}

	/**
	 * Takes an Entry rather than Object, so it applies only where the argument's static type is
	 * Entry, as in Repository.insert. Equality is by id alone, so two unsaved entries, both with
	 * id -1, compare equal.
	 */
	public boolean equals(Entry ent)
	{
		return id.equals(ent.id);
	}

	public WorkDate getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(WorkDate updateDate) {
		this.updateDate = updateDate;
	}

	public Integer getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(Integer createById) {
		this.createUserId = createById;
	}

	public WorkDate getCreateDate() {
		return createDate;
	}

	public void setCreateDate(WorkDate createDate) {
		this.createDate = createDate;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getUpdateUserId() {
		return updateUserId;
	}

	public void setUpdateUserId(Integer updateById) {
		this.updateUserId = updateById;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}
}
