/*
 * Runs a query across one or more collections: the overridden preprocess reads and validates only
 * the ticket, and the query parameter supplies Mongo JSON criteria. A trailing "/count" is
 * stripped and switches MongoHelper to counting. Results from each collection named in repos are
 * concatenated in order and returned through postprocess; any failure becomes a REMOTE_NOT_OK
 * result.
 */
package org.quaritix.server.op.mongo;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.quaritix.entry.Entry;
import org.quaritix.server.util.Helper;
import org.quaritix.task.NetResult;
import org.quaritix.task.NetTicket;
import org.quaritix.server.util.MongoHelper;

public class QueryMongoOperation extends AbstractMongoOperation {

	private static Logger logger = Logger.getLogger(QueryMongoOperation.class);

	public NetResult perform(HttpServletRequest req) {

		try {
			// preprocess swallows its own exceptions and returns null, so every ticket or body
			// failure surfaces as "invalid request".
			if (preprocess(req) == null) {
				throw new Exception("invalid request");
			}
			boolean countOnly = false;
			String criteria = req.getParameter("query");
			if (criteria == null) {
				throw new Exception("missing query criteria");
			} else {
				if (criteria.endsWith("/count")) {
					// Because of endsWith, this strips exactly the suffix; for example,
					// {"a":1}/count becomes {"a":1} with countOnly true.
					criteria = criteria.substring(0, criteria.lastIndexOf("/count"));
					countOnly = true;
				}
			}
			DBObject query = (DBObject) JSON.parse(criteria);
			
			// Runs of pipes separate names, so "users||groups" gives users then groups, queried
			// with the same criteria.
			String[] repositories = reposName.split("\\|+");
			ArrayList rslts = new ArrayList();
			for (String repos : repositories ) {
				logger.info("db = '" + storeName + "' coll = '" + repos + "' criteria = '" + criteria + "' counting = " + countOnly);
				ArrayList queried = MongoHelper.query(query, storeName, repos, countOnly);
				logger.info("sublist size = " + queried.size());
				rslts.addAll(queried);
			}
			return postprocess(rslts);
			
		} catch (Exception ex) {
			String oops = ex.toString();		
			NetResult rslt = new NetResult();
			rslt.setErrMessage(oops);
			rslt.setStatus(NetResult.Status.REMOTE_NOT_OK);
			return rslt;
		}
	}
	
	@Override
	protected Entry preprocess(HttpServletRequest request) {
		NetTicket entryTicket = null;
		try {
			String json = Helper.streamToString(request.getInputStream());
			JsonNode postJsonJacksonNode = mapper.readTree(json);
			Iterator<JsonNode> nodes = postJsonJacksonNode.getElements();			
			JsonNode ticketNode = nodes.next();
			NetTicket ticket = mapper.readValue(ticketNode, NetTicket.class);
			validate(request, ticket);
			entryTicket = ticket;
		} catch (Exception e) {
			logger.error("Exception caught: " + e.toString());
		}
		return entryTicket;
	}

}
