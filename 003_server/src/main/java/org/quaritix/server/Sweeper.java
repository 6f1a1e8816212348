package org.quaritix.server;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.quaritix.entry.WorkRequest;
import org.quaritix.server.store.trans.SweepTransaction;

/** 
 * The sweeper sweeps once on construction and afterwards each time it is
 * run by its scheduler.
 */
public class Sweeper implements Runnable {
    private static Logger logger = Logger.getLogger(Sweeper.class);
    private static final double DEFAULT_AGE = 48;
    private final Prevayler prevayler;
 
    /**
     * All we need for this construction is the prevayler we are running in.
     */
    public Sweeper(Prevayler prevayler) throws Exception {
        logger.info("sweeper construction started");
        this.prevayler = prevayler;
        // The first sweep runs inside the constructor, so construction lasts a full sweep
        // transaction.
        sweep();
        logger.info("sweep construction done");
    }
    
    /** 
     * Thread hook where we get called from here to kick off our sweep
     */
    public void run() {
        sweep();
    }

    /**
     * Performs the purge.  So far, we only have a work request sweep that
     * purges dispatched requests rather than having the dispatcher spend
     * time purging.
     * 
     * TODO - add WorkDay and WorkTime sweeps too
     */
    private void sweep() {
        logger.info("sweep transactions starting");
        
        // Run through prevayler.execute so the sweep is journaled and replayed on recovery like
        // any other transaction.
        prevayler.execute(new SweepTransaction( 
                                0.05, 
                                WorkRequest.Status.DISPATCHED));
        
        logger.info("sweep transactions finished.");
    }

}
