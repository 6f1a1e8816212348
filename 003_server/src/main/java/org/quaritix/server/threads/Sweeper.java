/*
 * Builds a list of Prevayler transactions from classes named in configuration properties and
 * executes them in list order, once during construction and again on each run. The constructor
 * stores the prevayler and loads the list before its first sweep, since sweep passes every listed
 * transaction to that prevayler.
 */
package org.quaritix.server.threads;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.prevayler.Transaction;

/**
 * Sweeper housekeeps chores. It provides the functionality to sweep each of
 * the transaction filters as configured in the server config file.
 * 
 */
public class Sweeper implements Runnable {

    private static Logger logger = Logger.getLogger(Sweeper.class);
    private static final String KEY_BASE_SWEEP = "system.sweep.trans.";
    private final Prevayler prevayler;
    /**
     * Holds one instance per class that loaded; a class that fails leaves no gap, so list
     * positions can differ from key suffixes.
     */
    private ArrayList<Transaction> transSweepers = new ArrayList<Transaction>();

    public Sweeper( Prevayler p, Properties props ) throws Exception {
        logger.info("sweeper construction started");
        prevayler = p;
        loadConfig(props);
        sweep();
        logger.info("sweep construction done");
    }

    /*
     *  ========================================================
     *  Runnable Implemented to activate all sweepers
     *  ========================================================
     */
    @Override
    public void run() {
        sweep();
    }

    /*
     *  ========================================================
     *  Sweep time.. execute all transaction sweepers
     *  ========================================================
     */
    private void sweep() {
        for (int i = 0; i < transSweepers.size(); i++) {
            logger.info("sweep transactions starting #" + i);
            prevayler.execute(transSweepers.get(i));
            logger.info("sweep transactions finished #" + i);
        }
    }

    private void loadConfig( Properties props ) {
        int i = 0;
        String key;
        Transaction trans;

        while (true) {
            try {
                // Keys are read as system.sweep.trans.0, then .1, .2 and so on; the first missing
                // number ends the scan, so with keys 0, 1 and 3 only 0 and 1 load.
                if ((key = props.getProperty(KEY_BASE_SWEEP + i)) == null) {
                    break;
                }
                trans = (Transaction) Class.forName(key).newInstance();
                transSweepers.add(trans);
            } catch (Exception ex) {
                java.util.logging.Logger.getLogger(Sweeper.class.getName()).log(Level.SEVERE, null, ex);
            }
            i++;
        }
    }
}
