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
			Entry entryToUpdate = super.preprocess(req);
			entryToUpdate.setUpdateDate(new WorkDate(System.currentTimeMillis()));
			if (entryToUpdate.getId() == -1) {
				rslt = insert(entryToUpdate);
			} else {
				rslt = update(entryToUpdate);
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
	
	private synchronized NetResult insert( Entry entryToUpdate ) {
		NetResult rslt = new NetResult();
		try {
			Integer sz = MongoHelper.insert(entryToUpdate, storeName, reposName);
			ArrayList list = new ArrayList();
			list.add(sz);				
			rslt = postprocess(list);
		} catch (Exception ex) {
			rslt.setStatus(NetResult.Status.REMOTE_NOT_OK);
			rslt.setErrMessage(ex.toString());
		}		
		return rslt;
	}

	private synchronized NetResult update( Entry entryToUpdate ) {
		NetResult rslt = new NetResult();
		try {
			Integer sz = MongoHelper.update(entryToUpdate, storeName, reposName);
			ArrayList list = new ArrayList();
			list.add(sz);				
			rslt = postprocess(list);
		} catch (Exception ex) {
			rslt.setStatus(NetResult.Status.REMOTE_NOT_OK);
			rslt.setErrMessage(ex.toString());
		}		
		return rslt;
	}
}
