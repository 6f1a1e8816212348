package org.quaritix.server.op;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.beans.XMLDecoder;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.util.ArrayList;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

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

/**
 * Root class for all network operations.
 * 
 * 
 */
public abstract class AbstractOperation {

	private static Logger logger = Logger.getLogger(AbstractOperation.class);

	protected static Gson gson;
	static {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(WorkDate.class, new WorkDateSerializer());
		builder.registerTypeAdapter(WorkDate.class, new WorkDateDeserializer());
		builder.registerTypeAdapter(BigInteger.class, new BigIntegerSerializer());
		builder.registerTypeAdapter(BigInteger.class, new BigIntegerDeserializer());
		gson = builder.create();
	}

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
			switch (method) {
			case useGson:
				String json = Helper.streamToString(sis);
				logger.info("insert op json = '" + json + "'");
				ticket = (NetTicket) deserialize(json, 0);
				entry = deserialize(json, 1);
				break;
			case useXml:
				XMLDecoder xml = new XMLDecoder(sis);
				ticket = (NetTicket) xml.readObject();
				entry = (Entry) xml.readObject();
				break;
			case useJava:
				ObjectInputStream ois = new ObjectInputStream(sis);
				ticket = (NetTicket) ois.readObject();
				entry = (Entry) ois.readObject();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			logger.error("Exception caught: " + e.toString());
			entry = null;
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
		if (!entries.isEmpty())
			result.setBrand(entries.get(0).getClass().getName());
		result.setResult(entries);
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
		return TicketManager.getInstance().isValid(ticket);
	}

	/**
	 * Deserialize the element at the given index of a JSON array, using its
	 * "brand" field as the class name.
	 * 
	 * @param json
	 * @param opc
	 * @return
	 * @throws Exception
	 */
	protected Entry deserialize(String json, int opc) throws Exception {
		Entry entry;
		JsonParser parser = new JsonParser();
		JsonArray array = (JsonArray) parser.parse(json);
		if (array.size() == 0) {
			throw new Exception("ill-formed json array");
		}
		JsonObject object = (JsonObject) array.get(opc);
		JsonPrimitive primitive = (JsonPrimitive) object.getAsJsonPrimitive("brand");
		String className = primitive.getAsString();
		logger.info("receive class name = " + className);
		entry = (Entry) gson.fromJson(object, Class.forName(className));
		logger.info("retrieved entry = " + entry);
		return entry;
	}
}
