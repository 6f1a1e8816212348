/*
 * Checks a login: the overridden validate and preprocess need only the store and repos parameters
 * and read the user from the body's first element, with no ticket. The collection is then searched
 * for a document whose nested logname and password equal the submitted ones. The first match
 * becomes a User with its password blanked and is returned through postprocess, which attaches a
 * ticket; no match becomes a "login failed" REMOTE_NOT_OK result.
 */
package org.quaritix.server.op.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.quaritix.entry.Entry;
import org.quaritix.entry.User;
import org.quaritix.server.util.Helper;
import org.quaritix.task.NetResult;
import org.quaritix.task.NetTicket;
import org.quaritix.server.util.MongoHelper;

public class LoginMongoOperation extends AbstractMongoOperation {

	private static Logger logger = Logger.getLogger(LoginMongoOperation.class);

	public NetResult perform(HttpServletRequest req) {
		NetResult rslt = new NetResult();
		try {
			// The cast holds because preprocess only builds subclasses of User.
			User user = (User) preprocess(req);
			logger.debug("login user = '" + user + "'");
			DB db = MongoHelper.getMongo().getDB(storeName);
			logger.debug("db name = '" + storeName + "'");
			BasicDBObject query = new BasicDBObject(); 
			// Stored documents keep the entry's fields nested under entry, so both match keys
			// carry that prefix.
			query.put("entry.logname", user.getLogname());
			logger.debug("logname = '" + user.getLogname() + "'");
			query.put("entry.password", user.getPassword());
			logger.debug("password = '****'");
			DBCollection coll = db.getCollection(reposName);
			logger.debug("collection = '" + reposName + "'");
			DBCursor results = coll.find(query);
			// Only the first matching document is used, and the cursor is closed before it is
			// converted.
			DBObject match = results.hasNext() ? results.next() : null;
			results.close();
			if (match != null) {
				logger.debug("found match");
				User accountedUser = (User) MongoHelper.toEntry(match);
				logger.debug("got dbo-to-user = '" + accountedUser + "'");
				// The password is blanked so it is not sent back in the reply.
				accountedUser.setPassword("");
				ArrayList list = new ArrayList();
				list.add(accountedUser);
				rslt = postprocess(list);
			} else {
				throw new Exception( "login failed");
			}
		} catch (Exception ex) {
			rslt.setErrMessage(ex.toString());
			rslt.setStatus(NetResult.Status.REMOTE_NOT_OK);
			logger.info("operaion status REMOTE-NOT-OK: " + rslt.getErrMessage());
		} 
		return rslt;
	}
		
	@Override
	protected void validate(HttpServletRequest request, NetTicket ticket) throws Exception {
		storeName = request.getParameter("store");
		reposName = request.getParameter("repos");
		if (storeName == null || reposName == null) {
			throw new Exception("missing arguments");
		}
	}
	
	@Override
	protected Entry preprocess(HttpServletRequest request) throws Exception {
		Entry entry = null;
		try {
			// Validating first makes missing parameters fail before the body is read.
			validate(request, null);
			logger.debug("request validated");
			String json = Helper.streamToString(request.getInputStream());
			// the body carries the password, so only its size is logged
			logger.debug("json input length = " + json.length());
			JsonNode rootNode = mapper.readTree(json);
			logger.debug("got root node");
			Iterator<JsonNode> nodes = rootNode.getElements();			
			JsonNode userNode = nodes.next();
			// findValue searches the user node and all nodes below it for the first brand field,
			// where the base only looks at the direct field; no brand at all gives a
			// NullPointerException.
			String className = userNode.findValue("brand").getTextValue();
			logger.debug("brand class name = " + className);
			Class<? extends User> clazz = Class.forName(className,
					false, getClass().getClassLoader()).asSubclass(User.class);
			entry = mapper.readValue(userNode, clazz);
			logger.debug("retrieved entry id = " + entry.getId());
		} catch (Exception e) {
			logger.error("Exception caught: " + e.toString());
			// a body that can't be read fails the login with its own cause
			throw e;
		}
		return entry;
	}
}
