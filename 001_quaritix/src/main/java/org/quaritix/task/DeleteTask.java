/*
 * Asks the host to delete an entry through NetTask's shared request path, reading the reply as
 * JSON or as a serialized result depending on the shared flag.
 */
package org.quaritix.task;

import java.net.URLConnection;

public class DeleteTask extends NetTask 
{
	@Override
	public NetResult submit(String repos, Object obj, NetTicket ticket) throws Exception
	{
		return submit (repos, HOST_OP_DELETE, obj, ticket);
	}
	
	protected NetResult receive (URLConnection connection) throws Exception
	{
		return useJson ? deserialize(connection) : super.receive(connection);
	}
}
