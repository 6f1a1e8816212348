package org.quaritix.server.op;

import java.beans.XMLDecoder;
import java.io.ObjectInputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.quaritix.entry.Entry;
import org.quaritix.server.store.query.GenericQuery;
import org.quaritix.server.util.Helper;
import org.quaritix.server.util.NetMethod;
import org.quaritix.task.NetResult;
import org.quaritix.task.NetTicket;

/**
 * A query network operation.
 * 
 * 
 */
public class QueryOperation extends AbstractOperation {

	private static Logger logger = Logger.getLogger(QueryOperation.class);

	/**
	 * Constructor with Prevayler instance and operation mode.
	 * 
	 * @param prevayler
	 *            Prevayler instance
	 * @param method
	 *            operation mode
	 */
	public QueryOperation(Prevayler prevayler, NetMethod method) {
		super(prevayler, method);
	}

	/**
	 * Constructor with Prevayler instance. Operation mode will default to Java
	 * binary serialiazation.
	 * 
	 * @param prevayler
	 *            Prevayler instance
	 */
	public QueryOperation(Prevayler prevayler) {
		super(prevayler, NetMethod.useJava);
	}

	/**
	 * Perform network query operation.
	 * 
	 * @param request
	 *            the request
	 * @return the network result
	 */
	@Override
	public NetResult perform(HttpServletRequest request) {
		logger.info("performing operation mode = " + method);
		NetResult result = new NetResult();
		try {
			// The preprocess override returns only the ticket and never validates, so the check is
			// made here.
			NetTicket ticket = (NetTicket) this.preprocess(request);
			this.validate(request, ticket);
			// The query text comes from a request parameter, not from the body.
			String query = request.getParameter("query");
			if (query == null)
				throw new Exception("missing query criteria");
			// The query runs only after the ticket and the query parameter are both present and
			// the ticket is valid.
			result = this.execute(new GenericQuery(reposName, query));
		} catch (Exception e) {
			result.setErrMessage(e.getMessage());
			result.setStatus(NetResult.Status.REMOTE_NOT_OK);
			logger.info("operaion status REMOTE-NOT-OK: " + result.getErrMessage());
		}
		return result;
	}

	/**
	 * Prepare network query operation. Specialize from base class to handle
	 * <code>NetTicket</code>.
	 * 
	 * @param request
	 * @return
	 */
	@Override
	protected Entry preprocess(HttpServletRequest request) {
		// Any read or parse failure gives a null ticket instead of an exception, and validate then
		// refuses it as "missing ticket".
		NetTicket ticket;
		try {
			ticket = null;
			ServletInputStream sis = request.getInputStream();
			switch (method) {
				case useGson :
					String json = Helper.streamToString(sis);
					logger.info("query op json = '" + json + "'");
					// Only element 0 is read, so the body needs just the ticket, and any further
					// elements are ignored.
					ticket = (NetTicket) deserialize(json, 0);
					break;
				case useXml :
					XMLDecoder xml = new XMLDecoder(checkXml(sis));
					ticket = (NetTicket) xml.readObject();
					break;
				case useJava :
					ObjectInputStream ois = new ObjectInputStream(sis);
					ois.setObjectInputFilter(ENTRIES);
					ticket = (NetTicket) ois.readObject();
					break;
				default :
					break;
			}
		} catch (Exception e) {
			ticket = null;
		}
		return ticket;
	}
}
