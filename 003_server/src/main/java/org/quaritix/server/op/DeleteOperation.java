package org.quaritix.server.op;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.quaritix.entry.Entry;
import org.quaritix.server.store.trans.DeleteTransaction;
import org.quaritix.server.util.NetMethod;
import org.quaritix.task.NetResult;

/**
 * A delete network operation.
 * 
 * 
 */
public class DeleteOperation extends AbstractOperation {

	private static Logger logger = Logger.getLogger(DeleteOperation.class);

	/**
	 * Constructor with Prevayler instance and operation mode.
	 * 
	 * @param prevayler
	 *            Prevayler instance
	 * @param method
	 *            operation mode
	 */
	public DeleteOperation(Prevayler prevayler, NetMethod method) {
		super(prevayler, method);
	}

	/**
	 * Constructor with Prevayler instance. Operation mode will default to Java
	 * binary serialiazation.
	 * 
	 * @param prevayler
	 *            Prevayler instance
	 */
	public DeleteOperation(Prevayler prevayler) {
		// With no mode given, the body is read as Java serialization and filtered through ENTRIES.
		super(prevayler, NetMethod.useJava);
	}

	/**
	 * Perform network delete operation.
	 * 
	 * @param request
	 * @return
	 */
	@Override
	public NetResult perform(HttpServletRequest request) {
		NetResult result = new NetResult();
		try {
			// reposName is set inside preprocess, and a refused ticket jumps to the catch, so
			// nothing is deleted without a valid ticket.
			Entry entry = preprocess(request);
			DeleteTransaction trans = new DeleteTransaction(reposName, entry);
			result = execute(trans);
		} catch (Exception e) {
			// Every failure, from reading the body to the transaction, comes back as REMOTE_NOT_OK
			// carrying the exception message.
			result.setErrMessage(e.getMessage());
			result.setStatus(NetResult.Status.REMOTE_NOT_OK);
			logger.info("operaion status REMOTE-NOT-OK: " + result.getErrMessage());
		}
		return result;
	}
}
