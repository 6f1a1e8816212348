/*
 * Binds the generic cache to Service entries queried from the Services repository.
 */
package org.quaritix.plugin.cache;

import org.quaritix.entry.Service;
import org.quaritix.worklet.WorkletContext;

public class ServicesCache extends Cache<Service>
{
	public ServicesCache(WorkletContext a_context)
	{
		super(a_context, "Services");		
	}
}
