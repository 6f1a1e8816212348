/*
 * Saves the entry from the request: it stamps the update date, then inserts entries whose id is -1
 * and updates all others, returning the Integer from MongoHelper as a one-element result list.
 * Failures in either path come back as REMOTE_NOT_OK results.
 */
package org.quaritix.server.op.mongo;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.quaritix.entry.Entry;
import org.quaritix.task.NetResult;
import org.quaritix.server.util.MongoHelper;
import org.quaritix.util.WorkDate;

public class InsertMongoOperation extends AbstractMongoOperation {

	private static Logger logger = Logger.getLogger(InsertMongoOperation.class);

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public NetResult perform(HttpServletRequest req) {
		NetResult rslt = new NetResult();
		try {
			Entry entry = super.preprocess(req);
			// The stamp is set before branching so both insert and update store it.
			entry.setUpdateDate(new WorkDate(System.currentTimeMillis()));
			// An id of -1 marks an entry never stored; for example, id 7 goes to update.
			if (entry.getId() == -1) {
				rslt = insert(entry);
			} else {
				rslt = update(entry);
			}
			return rslt;
		} catch (Exception ex) {
			rslt.setStatus(NetResult.Status.REMOTE_NOT_OK);
			rslt.setErrMessage(ex.toString());
			rslt.setStatus(NetResult.Status.REMOTE_NOT_OK);
			logger.info("operaion status REMOTE-NOT-OK: " + rslt.getErrMessage());
		}		
		return rslt;
	}
	
	/**
	 * Synchronized on this instance, so inserts and updates through the same object run one at a
	 * time; a failure here yields REMOTE_NOT_OK with the exception text and is not logged.
	 */
	private synchronized NetResult insert( Entry entry ) {
		NetResult rslt = new NetResult();
		try {
			Integer id = MongoHelper.insert(entry, storeName, reposName);
			ArrayList list = new ArrayList();
			list.add(id);				
			rslt = postprocess(list);
		} catch (Exception ex) {
			rslt.setStatus(NetResult.Status.REMOTE_NOT_OK);
			rslt.setErrMessage(ex.toString());
		}		
		return rslt;
	}

	private synchronized NetResult update( Entry entry ) {
		NetResult rslt = new NetResult();
		try {
			Integer id = MongoHelper.update(entry, storeName, reposName);
			ArrayList list = new ArrayList();
			list.add(id);				
			rslt = postprocess(list);
		} catch (Exception ex) {
			rslt.setStatus(NetResult.Status.REMOTE_NOT_OK);
			rslt.setErrMessage(ex.toString());
		}		
		return rslt;
	}
}
