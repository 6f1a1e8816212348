/*
 * Base for the Mongo-backed request handlers: a subclass's perform usually calls preprocess, does
 * its store work, then calls postprocess to build an OK result. preprocess reads the request body,
 * takes its first element as a ticket and its second as an entry, and calls validate in between.
 * validate writes storeName, reposName and ticketNumber into fields that the subclass reads
 * afterwards, so validate must run before those fields are used.
 */
package org.quaritix.server.op.mongo;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.quaritix.entry.Entry;
import org.quaritix.server.ticket.TicketManager;
import org.quaritix.server.util.Helper;
import org.quaritix.task.NetResult;
import org.quaritix.task.NetTicket;

public abstract class AbstractMongoOperation {

	private static Logger logger = Logger.getLogger(AbstractMongoOperation.class);

	protected String storeName;
	protected String reposName;
	protected String ticketNumber;
	protected ObjectMapper mapper = new ObjectMapper();
	
	public abstract NetResult perform(HttpServletRequest request);
	
	/**
	 * Both the store and repos parameters are required, and the ticket must be present and
	 * accepted by TicketManager; ticketNumber is set before the check so the refusal message can
	 * name it.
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
		ticketNumber = String.valueOf(ticket.getNumber());
		if (!isValidTicket(ticket, request.getRemoteAddr())) {
			throw new Exception("invalid ticket " + ticketNumber);
		}
	}
	
	protected boolean isValidTicket(NetTicket ticket, String remoteAddr) {
			return TicketManager.getInstance().isValid(ticket);
	}
	
	protected Entry preprocess(HttpServletRequest request) throws Exception {
		Entry entry = null;
		try {
			JsonNode postJsonJacksonNode = mapper.readTree(
					Helper.streamToString(request.getInputStream()));
			// getElements walks the body's elements in order; a body with fewer than two elements
			// makes next throw, which is logged and rethrown below.
			Iterator<JsonNode> nodes = postJsonJacksonNode.getElements();			
			JsonNode ticketNode = nodes.next();
			JsonNode entryNode = nodes.next();
						
			NetTicket ticket = mapper.readValue(ticketNode, NetTicket.class);
			validate(request, ticket);
			
			// The entry's brand field holds the name of the concrete Entry class; it is loaded
			// without initialization, a missing brand gives a NullPointerException, and a class
			// that is not an Entry makes asSubclass throw ClassCastException.
			Class<? extends Entry> clazz = Class.forName(entryNode.get("brand").getTextValue(),
					false, getClass().getClassLoader()).asSubclass(Entry.class);
			entry = mapper.readValue(entryNode, clazz);
						
		} catch (Exception e) {
			logger.error("Exception caught: " + e.toString());
			// a refused ticket or a body that can't be read ends the operation
			throw e;
		}
		return entry;
	}
	
	/**
	 * Brand is taken from the first element's class, so an empty list leaves brand unset; the
	 * ticket comes from TicketManager.
	 */
	protected NetResult postprocess(ArrayList list) {
		NetResult rslt = new NetResult();
		rslt.setStatus(NetResult.Status.OK);
		logger.info("op status OK results sz = " + list.size());
		if (!list.isEmpty())
			rslt.setBrand(list.get(0).getClass().getName());
		rslt.setResult(list);
		rslt.setTicket(TicketManager.getInstance().getTicket());
		return rslt;
	}
}
