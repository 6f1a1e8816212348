/*
 * Deletes the entry named in the request from the repos collection of the store and returns the
 * Integer that MongoHelper.delete gives back as a one-element result list, or a REMOTE_NOT_OK
 * result on any failure.
 */
package org.quaritix.server.op.mongo;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.quaritix.entry.Entry;
import org.quaritix.task.NetResult;
import org.quaritix.server.util.MongoHelper;

public class DeleteMongoOperation extends AbstractMongoOperation {

	private static Logger logger = Logger.getLogger(DeleteMongoOperation.class);

	public NetResult perform(HttpServletRequest req) {
		NetResult rslt = new NetResult();
		try {
			Entry entry = super.preprocess(req);
			Integer id = MongoHelper.delete(entry, storeName, reposName);
			ArrayList list = new ArrayList();
			// With a non-null id the result brand becomes java.lang.Integer.
			list.add(id);				
			rslt = postprocess(list);
			return rslt;
		} catch (Exception ex) {
			rslt.setStatus(NetResult.Status.REMOTE_NOT_OK);
			// toString keeps the exception class name as well as its message.
			rslt.setErrMessage(ex.toString());
			rslt.setStatus(NetResult.Status.REMOTE_NOT_OK);
			logger.info("operaion status REMOTE-NOT-OK: " + rslt.getErrMessage());
		}
		return rslt;
	}

}
