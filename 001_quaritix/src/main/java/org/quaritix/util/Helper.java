package org.quaritix.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.quaritix.entry.Entry;
import org.quaritix.task.NetResult;
import org.quaritix.task.NetTicket;
import org.quaritix.task.QueryTask;
import org.quaritix.worklet.WorkletContext;

/**
 * Helper routines shared by the library and its clients.
 * 
 *
 */
public class Helper
{
	/**
	 * Deep copy by serializing and deserializing; the entry and everything it references must be
	 * Serializable, and any failure returns null instead of throwing.
	 */
	public static Object copy(Entry entry)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(entry);
			out.flush();
			// Reads back from the bytes just written, so the result shares no objects with the
			// entry.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			return in.readObject();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Queries a repository with the context's "TICKET" and publishes the reply's ticket back. A
	 * refused query throws from NetResult.check; one that could not be sent gives an empty list
	 * and puts the taken ticket back.
	 */
	public static <T> ArrayList<T> query(String repos, String criteria, WorkletContext context)
	{
		// take removes the ticket, so every path below must publish one back.
		NetTicket ticket = (NetTicket) context.take("TICKET");
		try
		{
			NetResult result = new QueryTask().submit(repos, criteria, ticket);
			// check throws an Error, which this catch does not catch, so a refused query leaves no
			// ticket in the context.
			result.check("query of " + repos + " failed");
			context.publish("TICKET", result.getTicket());
			return (ArrayList<T>) result.getResult();
		}
		catch (Exception e)
		{
			Logger.log(e.toString());
			// Puts back the ticket that was taken, so the next query still has one.
			context.publish("TICKET", ticket);
			return new ArrayList<T>();
		}
	}
}
