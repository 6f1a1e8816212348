/*
 * Logs a user in: the store and repos parameters are checked first, then a User is read from the
 * body in the configured mode and matched against the repository by logname and password. A match
 * leaves the OK result with its fresh ticket, and the user in it is swapped for a copy with a
 * masked password. No match keeps the OK status but drops the ticket. Any failure becomes a
 * REMOTE_NOT_OK result that carries the exception message.
 */
package org.quaritix.server.op;

import java.beans.XMLDecoder;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.quaritix.entry.Entry;
import org.quaritix.entry.User;
import org.quaritix.server.store.query.GenericQuery;
import org.quaritix.server.util.Helper;
import org.quaritix.server.util.NetMethod;
import org.quaritix.task.NetResult;
import org.quaritix.task.NetTicket;

/**
 * A login network operation.
 * 
 * 
 */
public class LoginOperation extends AbstractOperation {

	private static Logger logger = Logger.getLogger(LoginOperation.class);

	/**
	 * Constructor with Prevayler instance and operation mode.
	 * 
	 * @param prevayler
	 *            Prevayler instance
	 * @param method
	 *            operation mode
	 */
	public LoginOperation(Prevayler prevayler, NetMethod method) {
		super(prevayler, method);
	}

	/**
	 * Constructor with Prevayler instance. Operation mode will default to Java
	 * binary serialiazation.
	 * 
	 * @param prevayler
	 *            Prevayler instance
	 */
	public LoginOperation(Prevayler prevayler) {
		super(prevayler, NetMethod.useJava);
		logger.info("login op constructed");
	}

	/**
	 * Perform network login operation.
	 * 
	 * @param request
	 * @return
	 */
	@Override
	public NetResult perform(HttpServletRequest request) {
		NetResult result = new NetResult();
		try {
			// Passing null works because the override below checks only the parameters; it runs
			// first so that reposName is set before the query is built.
			this.validate(request, null);
			User user = (User) this.preprocess(request);
			logger.info("retrieved object for user = " + user.getLogname());
			// The $logname and $password placeholders are bound by declareVariable below, not
			// pasted into the query text.
			String query = "/list [ logname = $logname and  password = $password ]";
			logger.info("login criteria for logname = '" + user.getLogname() + "'");
			GenericQuery login = new GenericQuery(reposName, query);
			login.declareVariable("logname", user.getLogname());
			login.declareVariable("password", user.getPassword());
			result = execute(login);
			ArrayList users = (ArrayList) result.getResult();
			// An empty list still has status OK from postprocess, so the missing ticket is the
			// only sign that the login failed.
			if (users.isEmpty()) {
				result.setTicket(null);
			} else {
				User u = (User) users.get(0);
				// The password is replaced on the object returned by Helper.copy, not on u, and
				// that copy takes u's place in the reply list.
				User u2 = (User) Helper.copy(u);
				u2.setPassword("deadbeef");
				users.set(0, u2);
			}
		} catch (Exception e) {
			result.setErrMessage(e.getMessage());
			result.setStatus(NetResult.Status.REMOTE_NOT_OK);
			logger.info("operaion status REMOTE-NOT-OK: " + result.getErrMessage());
		}
		return result;
	}

	// override base to ignore ticket validation
	@Override
	protected void validate(HttpServletRequest request, NetTicket ticket) throws Exception {
		storeName = request.getParameter("store");
		reposName = request.getParameter("repos");
		if (storeName == null || reposName == null) {
			throw new Exception("missing arguments");
		}
	}

	// override base to prepare user object
	@Override
	protected Entry preprocess(HttpServletRequest request) throws Exception {
		// Reads exactly one User with no ticket in front of it, unlike the base version, and then
		// returns it. Read errors are not caught here and reach the catch in perform.
		User user = null;
		ServletInputStream sis = request.getInputStream();
		switch (method) {
		case useGson:
			String json = Helper.streamToString(sis);
			logger.info("login op json received, length = " + json.length());
			user = (User) deserialize(json, 0);
			break;
		case useXml:
			XMLDecoder xml = new XMLDecoder(checkXml(sis));
			user = (User) xml.readObject();
			break;
		case useJava:
			ObjectInputStream ois = new ObjectInputStream(sis);
			ois.setObjectInputFilter(ENTRIES);
			user = (User) ois.readObject();
			break;
		default:
			break;
		}
		return user;
	}
}
