/*
 * Logs a user out: the base preprocess reads a ticket and validates it, then yields the User that
 * follows it in the body. The user is looked up by id, its stamp is set to the current time and it
 * is written back to the Accounts repository. The reply never carries a ticket, and a found user
 * is returned as a copy with a masked password.
 */
package org.quaritix.server.op;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.quaritix.entry.User;
import org.quaritix.server.store.query.GenericQuery;
import org.quaritix.server.store.trans.InsertTransaction;
import org.quaritix.server.util.Helper;
import org.quaritix.server.util.NetMethod;
import org.quaritix.task.NetResult;
import org.quaritix.util.WorkDate;

/**
 * A logout network operation.
 * 
 * 
 */
public class LogoutOperation extends AbstractOperation {

	private static Logger logger = Logger.getLogger(LogoutOperation.class);

	public LogoutOperation(Prevayler prevayler, NetMethod method) {
		super(prevayler, method);
	}

	public LogoutOperation(Prevayler prevayler) {
		super(prevayler, NetMethod.useJava);
	}

	@Override
	public NetResult perform(HttpServletRequest request) {
		logger.info("performing operation mode = " + method);
		NetResult result = new NetResult();
		try {
			User user = (User) this.preprocess(request);
			String query = "/list [ id = " + user.getId() + " ]";
			logger.info("logout criteria = '" + query + "'");
			result = this.execute(new GenericQuery(reposName, query));
			result.setTicket(null);
			ArrayList<User> users = (ArrayList) result.getResult();
			if (!users.isEmpty()) {
				User u = users.get(0);
				u.setStamp(new WorkDate(System.currentTimeMillis()));
				// The repository name is fixed here, while the lookup above uses the request's
				// repos parameter.
				this.execute(new InsertTransaction("Accounts", u));
				User u2 = (User) Helper.copy(u);
				u2.setPassword("badf00d");
				users.set(0, u2);
			}
		} catch (Exception e) {
			result.setErrMessage(e.getMessage());
			result.setStatus(NetResult.Status.REMOTE_NOT_OK);
			logger.info("operaion status REMOTE-NOT-OK: " + result.getErrMessage());
		}
		return result;
	}
}
