/*
 * Writes a Prevayler snapshot once at construction, where any failure reaches the caller, and
 * again on every run, where a failure is only logged and printed so run never throws it.
 */
package org.quaritix.server.threads;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;

public class Snapshotter implements Runnable {

    private static Logger logger = Logger.getLogger(Snapshotter.class);

    private Prevayler prevayler;

    public Snapshotter( Prevayler p ) throws Exception {
        prevayler = p;
        p.takeSnapshot();
    }

    @Override
    public void run() {
        logger.info("snapshotter started");

        try {
            prevayler.takeSnapshot();
        } catch (Exception e) {
            logger.error("exception: " + e.toString());
            e.printStackTrace();
        }

        logger.info("snapshotter done");
    }
}
