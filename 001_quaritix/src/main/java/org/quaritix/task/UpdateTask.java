/*
 * Sends an entry with the update operation and reads the reply as JSON or as a serialized result,
 * depending on the shared flag.
 */
package org.quaritix.task;

import java.net.URLConnection;

public class UpdateTask extends NetTask 
{
	@Override
	public NetResult submit(String repos, Object obj, NetTicket ticket) throws Exception
	{
		return super.submit (repos, HOST_OP_UPDATE, obj, ticket);
	}
	
	protected NetResult receive (URLConnection connection) throws Exception
	{
		return useJson ? deserialize(connection) : super.receive(connection);
	}
}
