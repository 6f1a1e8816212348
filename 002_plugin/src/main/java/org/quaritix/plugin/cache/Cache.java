package org.quaritix.plugin.cache;

import java.util.ArrayList;
import java.util.Date;

import org.quaritix.util.Helper;
import org.quaritix.util.Logger;
import org.quaritix.worklet.WorkletContext;

public abstract class Cache<T>
{
	/**
	 * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
	 */
	public static final long DUTY_CYCLE = 5 * 60 * 1000;

	public enum Timing
	{
		NOW,
		LATER
	}

	private ArrayList<T> cache = new ArrayList<T>();		
	protected WorkletContext context = null;
	private String repos;
	/**
	 * -1 marks "never refreshed", so the first refresh always queries.
	 */
	private long stamp = -1;
	
	protected Cache(WorkletContext a_context, String a_repos)
	{	
		context = a_context;
		repos = a_repos;
	}
	
	public ArrayList<T> getCache()
	{
		return cache;
	}
	
	public void refresh()
	{
		refresh(Timing.LATER);
	}
	
	/**
	 * Skips the query while the last refresh is under DUTY_CYCLE old, unless Timing.NOW is passed.
	 */
	public void refresh(Timing t)
	{
		long rightNow = System.currentTimeMillis();
		
		// If were not using the first time through and we have refreshed
		// and that time has NOT expired, then don't bother, unless explictly stated 
		// somewhere above with Timing.NOW.		

		if (stamp != -1 && (stamp + DUTY_CYCLE) > rightNow)
			if (t != Timing.NOW)
				return;
		
		// The stamp is set before querying, so a failed query still delays the next timed refresh.
		stamp = rightNow;
	
		Logger.log("refreshing " + repos + " next refresh at " + (new Date(stamp + DUTY_CYCLE)));

		// Matches every entry whose id is zero or more.
		String criteria = "/list [ id >= 0 ]";
		// Replaces the list, so references from earlier getCache calls keep the old contents.
		cache = Helper.query(repos, criteria, context);
	
		Logger.log(repos + " cache contains " + cache.size() + " items");
	}
	
	public long getStamp()
	{
		return stamp;
	}
}
