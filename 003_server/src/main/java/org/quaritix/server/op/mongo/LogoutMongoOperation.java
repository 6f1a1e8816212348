/*
 * Logs a user out: the base preprocess validates the ticket and reads the user, the stored user is
 * found by entry.id, and its stamp is set to the current time and written back. The reply holds
 * the user with a blank password and no ticket; an unknown user returns the result as first
 * constructed, without postprocess.
 */
package org.quaritix.server.op.mongo;

import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.quaritix.entry.User;
import org.quaritix.server.util.Helper;
import org.quaritix.task.NetResult;
import org.quaritix.server.util.MongoHelper;
import org.quaritix.util.WorkDate;

public class LogoutMongoOperation extends AbstractMongoOperation {

	private static Logger logger = Logger.getLogger(LogoutMongoOperation.class);

	public NetResult perform(HttpServletRequest req) {
		NetResult rslt = new NetResult();
		try {
			User user = (User) super.preprocess(req);
			logger.info("logging out storeName = " + storeName + " reposName = " + reposName + " user id = " + user.getId() );
			BasicDBObject query = new BasicDBObject(); 
			query.put("entry.id", user.getId());
			ArrayList list = MongoHelper.query(query, storeName, reposName);
			if (list.isEmpty()) {
				logger.error("user '" + user + "' not found for logout!");
				return rslt;
			}
			
			User userToLogout = (User) list.get(0);
			userToLogout.setStamp(new WorkDate(System.currentTimeMillis()));
			Integer updatedId = MongoHelper.update(userToLogout, storeName, reposName);
			// A returned id different from the user's id is treated as a failed update.
			if (!updatedId.equals(userToLogout.getId())) {
				throw new Exception("update of '" + userToLogout + "' time stame failed.");
			} else {			
				logger.info("updated user = " + user + " stamp = " + new Date(userToLogout.getStamp().getTime()));
				User toReturn = (User) Helper.copy(userToLogout);
				// The password is blanked on the returned user.
				toReturn.setPassword("");
				
				ArrayList listToReturn = new ArrayList();
				listToReturn.add(toReturn);
				rslt = postprocess(listToReturn);
				// postprocess attached a ticket; it is cleared here so the logout reply carries
				// none.
				rslt.setTicket(null);			
			}
		} catch (Exception ex) {
			rslt.setErrMessage(ex.toString());
			rslt.setStatus(NetResult.Status.REMOTE_NOT_OK);
			logger.error("operaion status REMOTE-NOT-OK: " + rslt.getErrMessage());
		} 
		return rslt;
	}
}
