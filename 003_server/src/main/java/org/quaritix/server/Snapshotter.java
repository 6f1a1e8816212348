package org.quaritix.server;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;

/** 
 * This long running process ends up eventually serializing a copy of all our
 * data in the prevalent system for archiving.  It is run as a scheduled task
 * because it takes time to snapshot.
 */
public class Snapshotter implements Runnable {
    private static Logger logger = Logger.getLogger(Snapshotter.class);
    private Prevayler prevayler;
 
    public Snapshotter(Prevayler prevayler) throws Exception {
        this.prevayler = prevayler;
        // Construction blocks for a full snapshot. A failure here is thrown to the caller instead
        // of being logged as in run.
        prevayler.takeSnapshot();
    }
    
    public void run() {
        logger.info("snapshotter started");
        try {
            prevayler.takeSnapshot();
        } catch(Exception e) {
            logger.error("exception: " + e.toString());
            e.printStackTrace();
        }
        logger.info("snapshotter done");
    }    
}
