/*
 * Base for worklets that hold a context and lazily build one services cache, one users cache and
 * one work-slates cache from it on first request.
 */
package org.quaritix.plugin.worklet;

import org.quaritix.plugin.cache.ServicesCache;
import org.quaritix.plugin.cache.UsersCache;
import org.quaritix.plugin.cache.WorkSlatesCache;
import org.quaritix.worklet.WorkletContext;

public abstract class Plugin {
	protected WorkletContext context;
	protected ServicesCache servicesCache = null;
	protected UsersCache usersCache = null;
	protected WorkSlatesCache workSlatesCache = null;

	public WorkletContext getContext() {
		return context;
	}
	
	public ServicesCache getServicesCache() {
		// Built once from context: calling this before context is set passes null, and later
		// changes to context do not rebuild it.
		if(servicesCache == null) servicesCache = new ServicesCache(context);	
		return servicesCache;
	}

	public UsersCache getUsersCache() {
		if(usersCache == null) usersCache = new UsersCache(context);	
		return usersCache;
	}

	public WorkSlatesCache getWorkSlatesCache() {
		if(workSlatesCache == null) workSlatesCache = new WorkSlatesCache(context);		
		return workSlatesCache;
	}

	
}
