/*
 * Sends one request to a remote host and turns the reply into a NetResult. The repository name,
 * the operation and the store name become query parameters on a shared base URL. The body is a
 * ticket followed by an entry, written either as a JSON array or as serialized Java objects. The
 * reply is read back the same way. Store name, base URL and the JSON flag are static, so every
 * task in the process shares them, and changing one affects requests that are built after the
 * change.
 */
package org.quaritix.task;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.quaritix.entry.Entry;

public abstract class NetTask
{
	public static final String REPOS_WORKSLATES = "WorkSlates";
	public static final String REPOS_SERVICES = "Services";
	public static final String REPOS_ACCOUNTS = "Accounts";
	public static final String REPOS_CLEARINGHOUSE = "Clearinghouse";
	public static final String REPOS_INVENTORIES = "Inventories";
	public static final String REPOS_FUTURES = "Futures";
	
	/**
	 * Server operations
	 */
	public static final String HOST_OP_INSERT = "insert";
	public static final String HOST_OP_QUERY = "query";
	public static final String HOST_OP_UPDATE = "update";
	public static final String HOST_OP_LOGIN = "login";
	public static final String HOST_OP_LOGOUT = "logout";
	public static final String HOST_OP_DELETE = "delete";
	public static final String HOST_OP_IMPORT = "import";
	/**
	 * default value for remote host
	 */
	protected static final String HOST_URL = "http://localhost:8080/netprevayle/task";
	protected static final String HOST_STORE_NAME = "nl";
	/**
	 * Static and shared by all tasks; setStoreName and setUrlBase replace it for every later
	 * request.
	 */
	protected static String storeName = HOST_STORE_NAME;
	protected static String urlBase = HOST_URL;
	
	/**
	 * Chooses the wire format both for the body sent in send and for the reply; the subclasses'
	 * receive overrides read it at reply time.
	 */
	protected static Boolean useJson = true;
	
	public abstract NetResult submit (String repos, Object object, NetTicket ticket) throws Exception;
	
	protected NetTask() {}
	
	/**
	 * Builds the request URL, sends the ticket and entry and returns the reply
	 */
	protected NetResult submit (String repository, String op, Object obj, NetTicket ticket) throws Exception
	{
		// Only Entry objects can be sent here; any other type fails before any connection is
		// opened.
		if (! (obj instanceof  Entry))
			throw new Exception ("parameter not instance of entry");
		Entry entry = (Entry) obj;
		String urlstring = urlBase + "?op=" + op; 
		urlstring += "&store=" + storeName;
		urlstring += "&repos=" + repository;
		if (useJson)
			urlstring += "&method=json";
		
		//replace space since the url will not allow it
		urlstring = urlstring.replaceAll(" ", "%20");
		
		URL url = new URL(urlstring);
		URLConnection connection = url.openConnection();
		send (connection, ticket, entry);
		// receive is virtual, so a subclass override decides whether the reply is read as JSON or
		// as a serialized object.
		return receive (connection);
	}
	
	protected void send (URLConnection connection, NetTicket ticket, Entry obj) throws Exception
	{
		// Output must be enabled before getOutputStream is called, or the connection refuses to
		// give a stream.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
	
		OutputStream os = connection.getOutputStream();
		
		if (useJson)
		{
			// The body is a JSON array: "[ticket,entry]" with both present, "[entry]" without a
			// ticket, "[ticket]" without an entry, and "[]" with neither.
			String buf = "[";
			ObjectMapper om = new ObjectMapper();
			if (ticket != null)
				buf += om.writeValueAsString(ticket);
			if (obj != null)
			{
				// A length above one means the ticket is already written, so a comma is needed
				// before the entry.
				if (buf.length() > 1)
					buf += ",";
				buf += om.writeValueAsString(obj);
			}
			buf += "]";
			os.write(buf.getBytes("UTF-8"));
			os.flush();
		}
		else {
			// The ticket is written first and then the entry, each only when non-null, so the
			// reader must expect the same order.
			ObjectOutputStream oos = new ObjectOutputStream (os);
			if (ticket != null)
				oos.writeObject(ticket);
			if (obj != null)
				oos.writeObject(obj);
			oos.flush();
		}
	}
	
	protected NetResult receive (URLConnection connection) throws Exception
	{
		// Reads exactly one serialized NetResult from the reply; any other object makes the cast
		// fail.
		InputStream is = connection.getInputStream();

		ObjectInputStream ois = new ObjectInputStream (is);
		NetResult netResult = (NetResult) ois.readObject();
		ois.close();

		// Attaching the task lets whoever holds the result find the task that made the request.
		netResult.setTask(this);
		return netResult;
	}

	public static String getStoreName() {
		return storeName;
	}

	public static void setStoreName(String storeName) {
		NetTask.storeName = storeName;
	}

	public static String getUrlBase() {
		return urlBase;
	}

	public static void setUrlBase(String urlBase) {
		NetTask.urlBase = urlBase;
	}
	
	public static void enableJson (Boolean flag)
	{
		useJson = flag;
	}
	
	protected String streamToString (InputStream is) throws IOException
	{
		int ch = '0';
		// Reads one character at a time until the end of the stream, holding the whole reply in
		// memory.
		StringBuffer sb = new StringBuffer();
		// the reply is UTF-8 text; a read error goes to the caller rather than a cut reply
		try (Reader reader = new InputStreamReader(is, "UTF-8"))
		{
			while ((ch=reader.read()) != -1)
				sb.append((char) ch);
		}
		return sb.toString();
	}
	
	protected NetResult deserialize (URLConnection connection) throws Exception
	{
		// The reply is a JSON object with "errMessage", "status", "ticket" and "result" fields; a
		// missing "errMessage" or "status" makes the node null and the read fails with a
		// NullPointerException.
		String json = streamToString (connection.getInputStream());
		NetResult netResult = new NetResult();
		ObjectMapper om = new ObjectMapper();
		JsonNode rootNode = om.readTree(json);
		JsonNode node = rootNode.get("errMessage");
		netResult.setErrMessage(node.getValueAsText());
		node = rootNode.get ("status");
		// The status text must match an enum name exactly, such as "OK" or "REMOTE_NOT_OK", or
		// valueOf throws IllegalArgumentException.
		NetResult.Status status = NetResult.Status.valueOf (node.getValueAsText());
		netResult.setStatus(status);
		// A failed reply is returned with only the message and status set, so its ticket, result
		// and task stay null.
		if (status != NetResult.Status.OK)
			return netResult;
		node = rootNode.get ("ticket");
		NetTicket ticket = om.readValue (node, NetTicket.class);
		netResult.setTicket(ticket);
		node =  rootNode.get ("result");
		ArrayList<Object> arrList = new ArrayList<Object>();
		// Each element of the "result" array is turned into an Entry, an Integer or a String;
		// elements that are none of these, such as floats, booleans or objects without a brand,
		// are dropped.
		Iterator<JsonNode> it = node.getElements();
		while (it.hasNext())
		{
			JsonNode child = it.next();
			// entries carry their class name in "brand"
			JsonNode brand = child.findValue ("brand");
			// findValue also searches nested fields, so a "brand" anywhere inside the element
			// makes it be read as an entry.
			if (brand != null)
			{
				// The class is loaded without running its static initializers and must be an Entry
				// subtype before Jackson binds the element to it.
				Class<?> type = Class.forName(brand.getTextValue(), false, NetTask.class.getClassLoader());
				if (! Entry.class.isAssignableFrom(type))
					throw new Exception ("brand not an entry type: " + type.getName());
				Entry entry = om.readValue(child, type.asSubclass(Entry.class));
				arrList.add(entry);
			}
			
			else if (child.isInt())
				arrList.add (child.getIntValue());
			
			else if (child.isTextual())
				arrList.add (child.getTextValue());
		}
		// For a reply result of [entry, 3, "x"], the list holds the bound entry, the Integer 3 and
		// the String "x", in that order.
		netResult.setResult(arrList);
		netResult.setTask (this);
		return netResult;
	}
}
