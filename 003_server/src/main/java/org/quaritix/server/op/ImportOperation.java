package org.quaritix.server.op;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.quaritix.entry.Entry;
import org.quaritix.server.store.trans.ImportTransaction;
import org.quaritix.server.util.NetMethod;
import org.quaritix.task.NetResult;

/**
 * Reads a ticket and an entry like the other write operations, then passes the entry to
 * ImportTransaction.
 */
public class ImportOperation extends AbstractOperation {

	private static Logger logger = Logger.getLogger(ImportOperation.class);

	/**
	 * Constructor with Prevayler instance and operation mode.
	 * 
	 * @param prevayler
	 *            Prevayler instance
	 * @param method
	 *            operation mode
	 */
	public ImportOperation(Prevayler prevayler, NetMethod method) {
		super(prevayler, method);
	}

	/**
	 * Constructor with Prevayler instance. Operation mode will default to Java
	 * binary serialiazation.
	 * 
	 * @param prevayler
	 *            Prevayler instance
	 */
	public ImportOperation(Prevayler prevayler) {
		super(prevayler, NetMethod.useJava);
	}

	/**
	 * Perform network import operation.
	 * 
	 * @param request
	 * @return
	 */
	@Override
	public NetResult perform(HttpServletRequest request) {
		NetResult result = new NetResult();
		try {
			// The transaction must be built after this call, because preprocess sets reposName
			// while it validates.
			Entry entry = this.preprocess(request);
			ImportTransaction trans = new ImportTransaction(reposName, entry);
			result = this.execute(trans);
		} catch (Exception e) {
			// Read, ticket and transaction failures all end here as REMOTE_NOT_OK.
			result.setErrMessage(e.getMessage());
			result.setStatus(NetResult.Status.REMOTE_NOT_OK);
			logger.info("operaion status REMOTE-NOT-OK: " + result.getErrMessage());
		}
		return result;
	}
}
