package org.quaritix.server.store.trans;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.prevayler.Transaction;
import org.quaritix.repos.Repository;
import org.quaritix.server.repos.All;

/**
 * Command to reconfigure the system based on new list of resident repositories
 * <p>
 * Add any configured repositories that are not in the system
 * <p>
 * Remove any resident repositories that are in the system but not configured
 */
public class CohereTransaction implements Transaction
{
    private static Logger logger = Logger.getLogger(CohereTransaction.class);
    private final All config;

    /**
     * Command to reconfigure the system based on new list of resident
     * repositories
     * 
     * @param config The configured repositories
     */
    public CohereTransaction(All config)
    {
        this.config = config;
    }

    /**
     * Reconfigures the system based on whether a repository is resident to the
     * system or a user-defined repository managed by those external to the
     * system.
     * <p>
     * If a repository is defined in the configuration but not in the
     * system, adds the repository to the system.
     * <p>
     * If a resident repository is not in the configuration but in the system,
     * removes the resident repository from the system.
     */
    public void executeOn(Object prevalentSystem, Date executionTime)
    {
        logger.info("reconfiguring system begun");
        All system = (All) prevalentSystem;
        // Additions come from the configuration, so dropFrom always finds them again and never
        // removes what was just added.
        addTo(system);
        dropFrom(system);
        logger.info("reconfiguring system finished");
    }

    /**
     * Adds all repositories found in the configuration that are not in the
     * system.
     * 
     * @param system
     */
    private void addTo(All system)
    {
        for (Repository r : config.getList())
        {
            boolean found = false;

            for (Repository sys : system.getList())
            {
                // Repositories match by exact, case-sensitive title only; each title must be
                // non-null.
                if (sys.getTitle().equals(r.getTitle()))
                {
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                logger.info("adding '" + r.getTitle() + "' to system");
                // The configured instance itself joins the system, so the configuration and the
                // system share that object.
                system.getList().add(r);
            }
        }
    }

    /**
     * Removes all resident repositories not found in the configuration but
     * found in the system. User defined repositories not found in the
     * configuration remain unaffected.
     * 
     * @param system
     */
    private void dropFrom(All system)
    {
        // Drops are collected first because removing from the list inside its own for-each loop
        // can throw ConcurrentModificationException.
        ArrayList<Repository> remove = new ArrayList<Repository>();

        for (Repository sys : system.getList())
        {
            // Only resident repositories can be dropped; user-defined ones stay even when not
            // configured.
            if (!sys.isResident())
                continue;

            boolean found = false;

            for (Repository r : config.getList())
            {
                if (sys.getTitle().equals(r.getTitle()))
                {
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                logger.info("dropping '" + sys.getTitle() + "' from system");
                remove.add(sys);
            }
        }

        for (Repository r : remove)
            system.getList().remove(r);
    }
}
