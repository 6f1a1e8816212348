/*
 * Logs a user out by posting it to the host with the logout operation, after checking that the
 * argument is a User.
 */
package org.quaritix.task;

import java.net.URLConnection;

import org.quaritix.entry.User;

public class LogoutTask extends NetTask
{
	public NetResult submit (User user, NetTicket ticket) throws Exception
	{
		// Unlike login, the ticket is passed too, so a JSON body carries the ticket first and then
		// the user.
		return submit (REPOS_ACCOUNTS, user, ticket);
	}

	public NetResult submit (String repos, Object obj, NetTicket ticket) throws Exception
	{
		if (! (obj instanceof  User))
			throw new Exception ("parameter not instance of user");
		return super.submit (repos, HOST_OP_LOGOUT, obj, ticket);
	}
	
	protected NetResult receive (URLConnection connection) throws Exception
	{
		return useJson ? deserialize(connection) : super.receive(connection);
	}
}
