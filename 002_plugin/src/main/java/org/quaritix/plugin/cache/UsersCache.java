/*
 * Binds the generic cache to User entries from the Accounts repository.
 */
package org.quaritix.plugin.cache;

import org.quaritix.entry.User;
import org.quaritix.worklet.WorkletContext;

public class UsersCache extends Cache<User>
{
	public UsersCache(WorkletContext a_context)
	{
		super(a_context, "Accounts");		
	}
}
