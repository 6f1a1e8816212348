/*
 * Runs a search on a repository by putting the search text into the URL and sending only the
 * ticket as the body. Unlike the other tasks it builds its own URL and never passes through
 * NetTask's Entry check.
 */
package org.quaritix.task;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class QueryTask extends NetTask 
{
	@Override
	public NetResult submit(String repos, Object obj, NetTicket ticket) throws Exception
	{
		if (! (obj instanceof String))
			throw new Exception ("bad parameter");
		String searchCriteria = (String) obj;
		
		// URLEncoder turns spaces into "+", so "a b=c" becomes "a+b%3Dc", and the later space
		// replacement touches only the repository and store names.
		String urlstring = urlBase 
				+ "?op=" + HOST_OP_QUERY 
				+ "&store=" + storeName
				+ "&repos=" + repos
				+ "&query=" + URLEncoder.encode(searchCriteria, "UTF-8");
		
		if (useJson)
			urlstring += "&method=json";
		
		//replace space since the url will not allow it
		urlstring = urlstring.replaceAll(" ", "%20");
		
		URL url = new URL(urlstring);
		URLConnection connection = url.openConnection();
		
		// No entry is sent, so a JSON body is "[ticket]", or "[]" when the ticket is null.
		send (connection, ticket, null);

		return receive(connection);
	}
	
	protected NetResult receive (URLConnection connection) throws Exception
	{
		return useJson ? deserialize(connection) : super.receive(connection);
	}
}
