/*
 * Handles an update request by turning the request into an entry through the inherited preprocess,
 * wrapping it with the repository name in an UpdateTransaction and running it through the
 * inherited execute. Any exception is not thrown but returned as a REMOTE_NOT_OK result.
 */
package org.quaritix.server.op;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.quaritix.entry.Entry;
import org.quaritix.server.store.trans.UpdateTransaction;
import org.quaritix.server.util.NetMethod;
import org.quaritix.task.NetResult;

public class UpdateOperation extends AbstractOperation {

	private static Logger logger = Logger.getLogger(UpdateOperation.class);

	public UpdateOperation(Prevayler prevayler, NetMethod netMethod) {
		super(prevayler, netMethod);
	}

	/**
	 * With no method given, NetMethod.useJava is passed to the parent.
	 */
	public UpdateOperation(Prevayler prevayler) {
		super(prevayler, NetMethod.useJava);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public NetResult perform(HttpServletRequest req) {
		NetResult rslt = new NetResult();
		try {
			Entry entryToUpdate = preprocess(req);
			UpdateTransaction tran = new UpdateTransaction(reposName,
					entryToUpdate);
			rslt = execute(tran);
			return rslt;
		} catch (Exception ex) {
			// Only getMessage is kept, so an exception without a message leaves the error message
			// null.
			rslt.setErrMessage(ex.getMessage());
			rslt.setStatus(NetResult.Status.REMOTE_NOT_OK);
			logger.info("operaion status REMOTE-NOT-OK: " + rslt.getErrMessage());
		}
		return rslt;
	}

}
