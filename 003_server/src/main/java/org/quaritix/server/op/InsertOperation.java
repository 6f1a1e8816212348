package org.quaritix.server.op;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.quaritix.entry.Entry;
import org.quaritix.server.store.trans.InsertTransaction;
import org.quaritix.server.util.NetMethod;
import org.quaritix.task.NetResult;

/**
 * An insert network operation.
 * 
 * 
 */
public class InsertOperation extends AbstractOperation {

	private static Logger logger = Logger.getLogger(InsertOperation.class);

	/**
	 * Constructor with Prevayler instance and operation mode.
	 * 
	 * @param prevayler
	 *            Prevayler instance
	 * @param method
	 *            operation mode
	 */
	public InsertOperation(Prevayler prevayler, NetMethod method) {
		super(prevayler, method);
	}

	/**
	 * Constructor with Prevayler instance. Operation mode will default to Java
	 * binary serialiazation.
	 * 
	 * @param prevayler
	 *            Prevayler instance
	 */
	public InsertOperation(Prevayler prevayler) {
		super(prevayler, NetMethod.useJava);
	}

	/**
	 * Perform network insertion.
	 * 
	 * @param request
	 * @return
	 */
	@Override
	public NetResult perform(HttpServletRequest request) {
		NetResult result = new NetResult();
		try {
			logger.debug("preprocessing request");
			// preprocess reads the ticket and the entry and checks the ticket. reposName is unset
			// until it returns.
			Entry entry = preprocess(request);
			logger.debug("performing insert transaction entry = " + entry + " into repos = " + reposName);
			InsertTransaction trans = new InsertTransaction(reposName, entry);
			// On success the result comes from postprocess, with status OK and a new ticket.
			result = execute(trans);
			logger.debug("insert transaction result = " + result.getStatus());
		} catch (Exception e) {
			result.setErrMessage(e.getMessage());
			// Any failure keeps the freshly made result, adding only the message and
			// REMOTE_NOT_OK.
			result.setStatus(NetResult.Status.REMOTE_NOT_OK);
			logger.info("operaion status REMOTE-NOT-OK: " + result.getErrMessage());
		}
		return result;
	}
}
