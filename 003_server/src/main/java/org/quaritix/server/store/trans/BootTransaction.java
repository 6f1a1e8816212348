package org.quaritix.server.store.trans;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.prevayler.Transaction;
import org.quaritix.repos.Repository;
import org.quaritix.server.repos.All;

/**
 * @see CohereTransaction
 */
public class BootTransaction implements Transaction
{
    private static final long serialVersionUID = -1985983814811943514L;
    private static Logger logger = Logger.getLogger(BootTransaction.class);

    private Properties properties;

    /**
     * Command to initialize the repositories in the system
     * 
     * @param properties Properties passed to each repository on init
     */
    public BootTransaction(Properties properties)
    {
        this.properties = properties;
    }

    /**
     * Initialize the repositories in the system
     */
    public void executeOn(Object prevalentSystem, Date executionTime)
    {
        // The prevalent system must be an All; anything else throws ClassCastException here.
        All system = (All) prevalentSystem;

        List<Repository> list = system.getList();

        // one repository that fails to init leaves the others to init
        for (Repository r : list)
        {
            try
            {
                // Every repository receives the same Properties object.
                r.init(properties);
                logger.info("initialized '" + r.getTitle() + "' id="
                        + r.getId());
            }
            catch (Exception e)
            {
                // Only printed; the exception never leaves executeOn, so the boot as a whole still
                // completes.
                e.printStackTrace();
            }
        }
    }
}
