/*
 * Binds the generic cache to WorkSlate entries queried from the WorkSlates repository.
 */
package org.quaritix.plugin.cache;

import org.quaritix.entry.WorkSlate;
import org.quaritix.worklet.WorkletContext;

public class WorkSlatesCache extends Cache<WorkSlate>
{
	public WorkSlatesCache(WorkletContext a_context)
	{
		super(a_context, "WorkSlates");		
	}
}
