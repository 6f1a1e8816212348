/*
 * Closes work requests in the Clearinghouse repository that are still DISPATCHED and were last
 * updated more than 48 hours before the transaction's execution time. getOld picks those requests;
 * update then looks for each one on every slate of the WorkSlates repository, removes its id
 * there, adds a system comment and marks it CLOSED. Requests found on no slate are left as they
 * are.
 */
package org.quaritix.server.store.trans;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathNotFoundException;
import org.apache.log4j.Logger;
import org.prevayler.Transaction;
import org.quaritix.entry.Comment;
import org.quaritix.entry.WorkRequest;
import org.quaritix.entry.WorkSlate;
import org.quaritix.repos.Repository;
import org.quaritix.server.repos.Accounts;
import org.quaritix.util.WorkDate;

/**
 * A command that closes old requests
 */
public class SweepTransaction implements Transaction
{
    private static Logger logger = Logger.getLogger(SweepTransaction.class);

    // Two days is the default age
    private static final double DEFAULT_AGE = 48;

    /**
     * Only requests whose status equals this value are swept; the age limit stays at the 48-hour
     * default.
     */
    WorkRequest.Status status = WorkRequest.Status.DISPATCHED;

    // hours
    private final double ageHours = DEFAULT_AGE;

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.prevayler.Transaction#executeOn(java.lang.Object, java.util.Date)
     */
    public void executeOn(Object prevalentSystem, Date executionTime)
    {
        // Any exception, including a repository path that JXPath cannot resolve, is printed and
        // swallowed, so changes made before it stay in place.
        try
        {
            logger.info("sweep transaction age=" + ageHours + " hrs status="
                    + status);

            ArrayList<WorkRequest> list = getOld(prevalentSystem, executionTime);

            logger.info("found " + list.size() + " work requests in search");

            // With nothing old found, the WorkSlates lookup is skipped entirely.
            if (list.isEmpty())
                return;

            update(list, prevalentSystem, executionTime);
        }
        catch (JXPathNotFoundException e)
        {
            System.out.println(e);
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    // close old requests that are on a work slate
    private void update(ArrayList<WorkRequest> oldList,
            Object prevalentSystem, Date executionTime)
    {
        JXPathContext jx = JXPathContext.newContext(prevalentSystem);

        String query = "/ list [ title='WorkSlates']";
        Repository slates = (Repository) jx.getValue(query);

        for (WorkRequest r : oldList)
            for (WorkSlate s : (List<WorkSlate>) slates.getList())
            {
                // Ids are gathered first and removed afterwards, because removing from a list
                // while a for-each loop walks it can throw ConcurrentModificationException.
                ArrayList<Integer> found = new ArrayList<Integer>();

                for (Integer id : s.getWorkRequestList())
                    if (r.getId().equals(id))
                    {
                        found.add(id);
                        logger.info("found request id=" + id
                                + " on work slate='" + s.getName() + "'");
                    }

                // remove id from slate; it's been closed
                for (Integer id : found)
                {
                    // Passing the Integer object calls remove(Object), dropping the first equal id
                    // rather than treating it as an index; an id listed twice was collected twice,
                    // so both copies go.
                    s.getWorkRequestList().remove(id);
                    logger.info("removed id=" + id + " on work slate='"
                            + s.getName() + "'");
                }

                if (found.isEmpty())
                    continue;

                // comment the request; close it
                String note = "Swept from work slate '" + s.getName() + "' ";
                // A request found on two slates is commented and closed once per slate; the second
                // note then reads from 'CLOSED' to 'CLOSED'.
                note += "from '" + r.getStatus() + "' to '"
                        + WorkRequest.Status.CLOSED + "'";

                Comment comment = new Comment();
                comment.setText(note);
                comment.setUserId(Accounts.ACCOUNT_SYSTEM_ID);
                r.getComments().add(comment);

                r.setStatus(WorkRequest.Status.CLOSED);

                // the transaction's own time, which a replay of the journal gives again
                r
                        .setUpdateDate(new WorkDate(executionTime
                                .getTime()));
                // The system account is recorded as the updater, matching the author of the added
                // comment.
                r.setUpdateUserId(Accounts.ACCOUNT_SYSTEM_ID);

                logger.info("CLOSED request id=" + r.getId());
            }
    }

    // get VERY old open requests; ones with the "dispatched" status
    private ArrayList<WorkRequest> getOld(Object prevalentSystem, Date executionTime)
    {
        JXPathContext jx = JXPathContext.newContext(prevalentSystem);

        String query = "/ list [title='Clearinghouse']";
        Repository ch = (Repository) jx.getValue(query);
        ArrayList<WorkRequest> list = new ArrayList<WorkRequest>();

        // get time increment
        long ms = (long) (executionTime.getTime() - ageHours * 3600000);
        // With the 48-hour default the cutoff is executionTime minus 48 × 3,600,000 = 172,800,000
        // ms.
        Date olderThan = new Date(ms);

        logger.info("searching for '" + status + "' before " + olderThan);

        for (WorkRequest r : (List<WorkRequest>) ch.getList())
        {
            // A request updated exactly at the cutoff is not before it and is kept out.
            if (!r.getUpdateDate().before(olderThan))
                continue;

            if (!r.getStatus().equals(status))
                continue;

            Date updated = new Date(r.getUpdateDate().getTime());
            logger.info("found matching request id=" + r.getId()
                    + " last updated on " + updated);

            list.add(r);
        }

        return list;
    }
}
