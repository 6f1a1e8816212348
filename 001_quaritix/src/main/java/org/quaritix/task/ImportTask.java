/*
 * Sends an entry with the import operation, reusing InsertTask's reply handling.
 */
package org.quaritix.task;

public class ImportTask extends InsertTask 
{
	@Override
	public NetResult submit(String repos, Object obj, NetTicket ticket) throws Exception
	{
		return super.submit (repos, HOST_OP_IMPORT, obj, ticket);
	}
	
}
