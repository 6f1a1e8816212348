package org.quaritix.entry;

/**
 * NextId tracks the value of the next available entity id.
 * 
 *
 */
public class NextId extends Entry
{

	public NextId(Integer nextId)
	{
		// Here the id field holds the next id value itself, not the id of a stored entry.
		this.id = nextId;
	}
}
