package org.quaritix.server.op;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.Query;
import org.prevayler.TransactionWithQuery;
import org.quaritix.entry.Entry;
import org.quaritix.json.BigIntegerDeserializer;
import org.quaritix.json.BigIntegerSerializer;
import org.quaritix.json.WorkDateDeserializer;
import org.quaritix.json.WorkDateSerializer;
import org.quaritix.server.ticket.TicketManager;
import org.quaritix.server.util.Helper;
import org.quaritix.server.util.NetMethod;
import org.quaritix.task.NetResult;
import org.quaritix.task.NetTicket;
import org.quaritix.util.WorkDate;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Root class for all network operations.
 * 
 * 
 */
public abstract class AbstractOperation {

	private static Logger logger = Logger.getLogger(AbstractOperation.class);

	/**
	 * Built once when the class loads and shared by every operation. WorkDate and BigInteger each
	 * get one adapter for writing and one for reading, so JSON bodies keep those types in their
	 * own encoding.
	 */
	protected static Gson gson;
	static {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(WorkDate.class, new WorkDateSerializer());
		builder.registerTypeAdapter(WorkDate.class, new WorkDateDeserializer());
		builder.registerTypeAdapter(BigInteger.class, new BigIntegerSerializer());
		builder.registerTypeAdapter(BigInteger.class, new BigIntegerDeserializer());
		gson = builder.create();
	}

	/** What a Java mode body may hold: tickets, entries and the types they are made of */
	protected static final ObjectInputFilter ENTRIES = ObjectInputFilter.Config.createFilter(
			"org.quaritix.entry.**;org.quaritix.task.NetTicket;org.quaritix.util.WorkDate;"
			+ "java.lang.*;java.math.BigInteger;java.util.ArrayList;java.util.Date;!*");

	/** The classes an XML body may name, and the methods it may call on them */
	private static final Pattern XML_CLASS = Pattern.compile(
			"org\\.quaritix\\.(entry\\.[\\w.$]+|task\\.NetTicket|util\\.WorkDate)|java\\.math\\.BigInteger"
			+ "|java\\.lang\\.(Enum|String|Integer|Long)|java\\.util\\.ArrayList|java\\.beans\\.XMLDecoder");
	/**
	 * Only the element names listed here may appear in an XML body; any other element refuses the
	 * whole body.
	 */
	private static final Pattern XML_ELEMENT = Pattern.compile(
			"java|object|void|array|class|null|string|char|byte|short|int|long|float|double|boolean");

	/**
	 * Main entry point for executing network operations.
	 * 
	 * @param request
	 * @return
	 */
	public abstract NetResult perform(HttpServletRequest request);

	/** Store name */
	protected String storeName;

	/** Repository name */
	protected String reposName;

	/** Ticket */
	protected String ticketNumber;

	// Prevayler reference
	protected Prevayler prevayler;

	// Operation mode
	protected NetMethod method;

	/**
	 * Constructor widh Prevayler instance and operation mode.
	 * 
	 * @param prevayler
	 *            Prevayler instance
	 * @param method
	 *            operation mode
	 */
	protected AbstractOperation(Prevayler prevayler, NetMethod method) {
		this.prevayler = prevayler;
		this.method = method;
	}

	/**
	 * Validate network operation.
	 * 
	 * @param request
	 * @param ticket
	 * @throws Exception
	 */
	protected void validate(HttpServletRequest request, NetTicket ticket) throws Exception {
		storeName = request.getParameter("store");
		reposName = request.getParameter("repos");
		if (storeName == null || reposName == null) {
			throw new Exception("missing arguments");
		}
		if (ticket == null) {
			throw new Exception("missing ticket");
		}
		// This is set before the validity check so that the refusal message can name the ticket.
		ticketNumber = String.valueOf(ticket.getNumber());
		if (!this.isValidTicket(ticket, request.getRemoteAddr()))
			throw new Exception("invalid ticket " + ticketNumber);
	}

	/**
	 * Execute a transaction and wrap its results.
	 * 
	 * @param query
	 * @return
	 * @throws Exception
	 */
	protected NetResult execute(TransactionWithQuery query) throws Exception {
		// This cast holds only if the transaction returns an ArrayList. Anything else throws
		// ClassCastException, which callers report as REMOTE_NOT_OK.
		ArrayList entries = (ArrayList) prevayler.execute(query);
		return postprocess(entries);
	}

	/**
	 * Execute a query and wrap its results.
	 * 
	 * @param query
	 * @return
	 * @throws Exception
	 */
	protected NetResult execute(Query query) throws Exception {
		ArrayList entries = (ArrayList) prevayler.execute(query);
		return postprocess(entries);
	}

	/**
	 * Preprocess network operation.<br>
	 * 
	 * @param request
	 * @return
	 */
	protected Entry preprocess(HttpServletRequest request) throws Exception {
		logger.info("performing operation mode = " + method);
		Entry entry = null;
		NetTicket ticket = null;
		try {
			ServletInputStream sis = request.getInputStream();
			// A mode with no case leaves the ticket null, so validate then refuses the body with
			// "missing ticket".
			switch (method) {
			case useGson:
				String json = Helper.streamToString(sis);
				// the body may carry a password, so only its size is logged
				logger.info("insert op json received, length = " + json.length());
				// The JSON body is an array with the ticket at index 0 and the entry at index 1.
				// The text is parsed once for each element.
				ticket = (NetTicket) deserialize(json, 0);
				entry = deserialize(json, 1);
				break;
			case useXml:
				XMLDecoder xml = new XMLDecoder(checkXml(sis));
				// The XMLEncoder stream must hold the ticket first and the entry second.
				ticket = (NetTicket) xml.readObject();
				entry = (Entry) xml.readObject();
				break;
			case useJava:
				ObjectInputStream ois = new ObjectInputStream(sis);
				// The filter is set before the first readObject, so ENTRIES governs every class
				// read from the stream.
				ois.setObjectInputFilter(ENTRIES);
				ticket = (NetTicket) ois.readObject();
				entry = (Entry) ois.readObject();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			logger.error("Exception caught: " + e.toString());
			// a body that can't be read ends the operation before its ticket is spent
			throw e;
		}
		// now validate ticket; a refused one ends the operation
		validate(request, ticket);
		return entry;
	}

	/**
	 * Wrap the entries into an OK result carrying a fresh ticket.
	 * 
	 * @param entries
	 * @return
	 */
	protected NetResult postprocess(ArrayList entries) {
		NetResult result = new NetResult();
		// for all valid queries assume that everything is OK for now
		result.setStatus(NetResult.Status.OK);
		logger.info("op status OK results sz = " + entries.size());
		// An empty list leaves the brand unset. A list with mixed types is branded by its first
		// element.
		if (!entries.isEmpty())
			result.setBrand(entries.get(0).getClass().getName());
		result.setResult(entries);
		// Every OK result carries a new ticket. Error paths never reach this point.
		result.setTicket(TicketManager.getInstance().getTicket());
		return result;
	}

	/**
	 * 
	 * @param ticket
	 *            server ticket
	 * @param remoteAddress
	 *            client internet address
	 * @return true if ticket is valid; false otherwise
	 */
	protected boolean isValidTicket(NetTicket ticket, String remoteAddress) {
		// The remote address is not used here. An override receives it.
		return TicketManager.getInstance().isValid(ticket);
	}

	/**
	 * Deserialize the element at the given index of a JSON array, using its
	 * "brand" field as the class name.
	 * 
	 * @param json
	 * @param index
	 * @return
	 * @throws Exception
	 */
	protected Entry deserialize(String json, int index) throws Exception {
		Entry entry;
		JsonParser parser = new JsonParser();
		JsonArray array = (JsonArray) parser.parse(json);
		// Only an empty array is refused here. An index past the end throws from get, a non-array
		// body or non-object element fails a cast, and a missing "brand" ends in a
		// NullPointerException.
		if (array.size() == 0) {
			throw new Exception("ill-formed json array");
		}
		JsonObject object = (JsonObject) array.get(index);
		JsonPrimitive primitive = object.getAsJsonPrimitive("brand");
		String className = primitive.getAsString();
		logger.info("receive class name = " + className);
		// The class is loaded without running its static initializers. asSubclass throws unless
		// the brand names an Entry type, and this happens before Gson builds the object.
		entry = gson.fromJson(object, Class.forName(className, false, getClass().getClassLoader()).asSubclass(Entry.class));
		logger.info("retrieved entry = " + entry);
		return entry;
	}

	/**
	 * Read an XML body and let it through only if it holds what an XMLEncoder writes of tickets
	 * and entries: their classes, enum constants and the "add" of their lists. XMLDecoder would
	 * otherwise create any class and call any method that the body names.
	 * 
	 * @param in
	 * @return the same body
	 * @throws Exception
	 */
	protected static InputStream checkXml(InputStream in) throws Exception {
		// The body is read fully so it can be parsed once here and then given unchanged to
		// XMLDecoder.
		byte[] body = in.readAllBytes();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Refusing any DOCTYPE keeps entity declarations out. A parser that does not know this
		// feature throws, and the body is refused.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.newSAXParser().parse(new ByteArrayInputStream(body), new DefaultHandler() {
			// for each open element, whether it is an enum constant: the one place for a <class>
			private ArrayDeque<Boolean> enums = new ArrayDeque<Boolean>();
			private StringBuilder text = new StringBuilder();

			public void startElement(String uri, String local, String name, Attributes attributes) throws SAXException {
				String type = attributes.getValue("class");
				String method = attributes.getValue("method");
				String property = attributes.getValue("property");
				// Only <object class="java.lang.Enum" method="valueOf"> counts as an enum
				// constant.
				boolean isEnum = name.equals("object") && "java.lang.Enum".equals(type) && "valueOf".equals(method);
				// The element is refused if any of these hold: its name is outside the list, its
				// class is outside XML_CLASS, its method is neither "add" nor the enum valueOf,
				// its property is "class" or "declaringClass" in any case, or it is a <class> that
				// is not directly inside an enum constant or that has attributes.
				boolean refused = !XML_ELEMENT.matcher(name).matches()
						|| type != null && !XML_CLASS.matcher(type).matches()
						|| method != null && !method.equals("add") && !isEnum
						|| property != null && property.matches("(?i)class|declaringClass")
						|| name.equals("class") && (enums.isEmpty() || !enums.peek() || attributes.getLength() > 0);
				// Any attribute outside the known set refuses the element.
				for (int i = 0; i < attributes.getLength(); i++)
					refused |= !attributes.getQName(i).matches("class|method|property|id|idref|index|length|version");
				if (refused)
					throw new SAXException("refused xml element <" + name + ">");
				// Every start pushes and every end pops, so peek gives the direct parent's flag
				// when a child starts.
				enums.push(isEnum);
				// Text collects from the latest start tag, so when a <class> element closes it
				// holds that element's name.
				text.setLength(0);
			}

			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}

			public void endElement(String uri, String local, String name) throws SAXException {
				enums.pop();
				// A class named as text is checked against the same pattern as a class attribute.
				if (name.equals("class") && !XML_CLASS.matcher(text.toString().trim()).matches())
					throw new SAXException("refused xml class " + text.toString().trim());
			}
		});
		// This is a fresh stream over the same bytes, because the stream passed in has been read
		// to its end.
		return new ByteArrayInputStream(body);
	}
}
