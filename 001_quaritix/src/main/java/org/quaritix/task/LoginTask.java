/*
 * Logs a user in by posting it to the host with the login operation, after checking that the
 * argument is a User.
 */
package org.quaritix.task;

import java.net.URLConnection;

import org.quaritix.entry.User;

public class LoginTask  extends NetTask
{
	public NetResult submit (User user) throws Exception
	{
		// Logins go to the Accounts repository with no ticket, so a JSON body holds only the user,
		// as "[user]".
		return submit (REPOS_ACCOUNTS, user, null);
	}
	
	public NetResult submit (String repos, Object obj, NetTicket ticket) throws Exception
	{
		if (! (obj instanceof  User))
			throw new Exception ("parameter not instance of user");
		return super.submit (repos, HOST_OP_LOGIN, obj, ticket);
	}
	
	protected NetResult receive (URLConnection connection) throws Exception
	{
		return useJson ? deserialize(connection) : super.receive(connection);
	}
}
