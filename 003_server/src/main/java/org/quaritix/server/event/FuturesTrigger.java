/*
 * Keeps the cron4j scheduler in step with the enabled entries of the Futures repository. At
 * construction, init queries the enabled entries and scheduleNow either disables an expired
 * Recurring entry or schedules it with a OneTimeTask (for Once) or a RecurringTask. After that,
 * fires accepts insert and update actions on the Futures type, and go fetches the changed entry
 * and then deschedules, reschedules or schedules it for the first time. Each new schedule id is
 * stored back on the entry through Helper.insert, and go uses that id to choose its path.
 */
package org.quaritix.server.event;

import it.sauronsoftware.cron4j.Scheduler;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.quaritix.entry.WorkRequest;
import org.quaritix.entry.event.Event;
import org.quaritix.entry.event.Once;
import org.quaritix.entry.event.Recurring;
import org.quaritix.server.store.query.GenericQuery;
import org.quaritix.server.util.Helper;
import org.quaritix.task.NetResult;
import org.quaritix.util.WorkDate;

public class FuturesTrigger extends Trigger {
    private static Logger logger = Logger.getLogger(FuturesTrigger.class);

    /**
     * The superclass stores prevayler and scheduler first, since init reads the prevayler field,
     * so building the trigger schedules the stored entries at once.
     */
    public FuturesTrigger(Scheduler scheduler, Prevayler prevayler) {
        super(scheduler, prevayler);
        init(scheduler);
    }

    @Override
    public boolean fires(String action, String type) {
        // Both tests must pass: for example, action delete on type Futures returns false. A null
        // type throws here.
        if (!type.equals("Futures"))
            return false;
        if (!(action.equals("insert") || action.equals("update")))
            return false;
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void go(NetResult result) {
        try {
            // Result is an integer list; the event id is the first entry.
            ArrayList<Integer> list;
            // The result must be a list whose first element is the entry id; an empty list or
            // another result type throws, and the catch below only logs it.
            list = (ArrayList<Integer>) result.getResult();
            Integer id = list.get(0);
            Event event = (Event) Helper.fetch("Futures", id, prevayler);
            if (event == null) {
                logger.warn("event id = " + id + " not found");
                return;
            }
            logger.info("event [" + event + "] id = " + id
                    + " triggered for re/de/scheduling");

            // From here on only recurring and one-time events allowed
            if (!(event instanceof Recurring))
                return;
            Recurring recurring = (Recurring) event;
            // The schedule id, set when the entry was last scheduled, decides between the three
            // branches below.
            String scheduleId = recurring.getScheduleId();

            // Descheduling required?
            if (recurring.isEnabled() == false) {
                if (scheduleId == null)
                    return;
                scheduler.deschedule(scheduleId);
                // Clearing the id and storing the entry again lets a later enable reach the
                // new-schedule branch.
                recurring.setScheduleId(null);
                Helper.insert("Futures", event, prevayler);
                logger.info("descheduled event id = " + id + " schedule id = "
                        + scheduleId);
                return;
            }

            // Active event with a schedule id: reschedule it.
            if (scheduleId != null) {
                // Only the cron pattern is replaced; the task already attached keeps running under
                // the same id.
                scheduler.reschedule(scheduleId, recurring.getPattern());
                logger.info("rescheduled event id = " + id + " schedule id = "
                        + scheduleId);
                return;
            }

            // No schedule yet: create a one-time or recurring task.
            RecurringTask task = null;
            // A OneTimeTask disables the entry after its first fire, while a RecurringTask leaves
            // it enabled.
            if (recurring instanceof Once)
                task = new OneTimeTask(id, prevayler);
            else
                task = new RecurringTask(id, prevayler);
            String pattern = recurring.getPattern();
            scheduleId = scheduler.schedule(pattern, task);
            logger.info("scheduling NEW event id = " + id + " pattern = "
                    + pattern + " schedule id = " + scheduleId + " task = "
                    + task);

            // Assign schedule and update database
            recurring.setScheduleId(scheduleId);
            // Storing the entry with its new id sends the next update to the reschedule branch
            // rather than scheduling a second task.
            Helper.insert("Futures", event, prevayler);
        } catch (Exception e) {
            logger.error("go failed exception: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Entries that are not Recurring are only logged. Start, end and template are read directly,
     * and an exception from any entry ends the whole loop, so the logged count covers only the
     * entries handled before it.
     */
    @SuppressWarnings("unchecked")
    public void init(Scheduler scheduler) {
        logger.info("future trigger init begun");
        int eventsProcessed = 0;
        try {
            // Get list of all enabled futures, schedule as necessary
            String queryString = "/list [ enabled = 1 ]";
            GenericQuery query = new GenericQuery("Futures", queryString);
            ArrayList<Event> events = (ArrayList<Event>) prevayler
                    .execute(query);
            for (Event event : events) {
                Integer id = event.getId();
                logger.info("found future event [" + event + "] id = " + id);

                // One-time event, or recurring? we're only interested in those
                // who have scheduling information
                if (event instanceof Recurring == false)
                    continue;
                Recurring recurring = (Recurring) event;
                WorkDate starts = recurring.getStarts();
                WorkDate ends = recurring.getEnds();
                logger.info("future id = " + id + " starts ["
                        + new Date(starts.getTime()) + "] ends ["
                        + new Date(ends.getTime()) + "]");

                // Log template information
                WorkRequest template = recurring.getTemplate();
                logger.info("Template id = " + template.getId() + " descr = "
                        + template.getDescr());

                // Schedule now
                scheduleNow(recurring, scheduler);
                eventsProcessed++;
            }
        } catch (Exception e) {
            logger.error("go failed exception: " + e.toString());
            e.printStackTrace();
        }
        logger.info("future insert trigger init done "
                + eventsProcessed + " events processed");
    }

    /**
     * Unlike go, this ignores any schedule id already on the entry and replaces it with a fresh
     * one; exceptions pass up to init.
     */
    private void scheduleNow(Recurring recurring,
            Scheduler scheduler) throws Exception {
        RecurringTask task = null;
        long current;
        long starts;
        long ends;

        current = System.currentTimeMillis();
        starts = recurring.getStarts().getTime();
        ends = recurring.getEnds().getTime();

        // Disable expired events instead of scheduling them
        if (ends < current) {
            logger.warn("event [" + recurring + "] id = " + recurring.getId()
                    + " expired [" + new Date(ends) + "] NOT scheduling");
            recurring.setEnabled(false);
            recurring.setScheduleId(null);
            Helper.insert("Futures", recurring, prevayler);
            return;
        }

        // One-time events get a one-time task
        if (recurring instanceof Once) {
            task = new OneTimeTask(recurring.getId(), prevayler);
            logger.info("scheduling one-time pattern = "
                    + recurring.getPattern() + " starts [" + new Date(starts)
                    + "] ends [" + new Date(ends) + "]");
        }

        // All others get a recurring task
        else {
            task = new RecurringTask(recurring.getId(), prevayler);
            logger.info("scheduling recurring pattern = "
                    + recurring.getPattern() + " starts [" + new Date(starts)
                    + "] ends [" + new Date(ends) + "]");
        }

        // Schedule the task and store the new schedule id
        String scheduleId = scheduler.schedule(recurring.getPattern(), task);
        logger.info("assigning NEW schedule id = " + scheduleId + " for event ["
                + recurring + "]");
        recurring.setScheduleId(scheduleId);
        // The id returned by Helper.insert is only logged.
        Integer id = Helper.insert("Futures", recurring, prevayler);
        logger.info("successfully inserted event [" + recurring + "] id = " + id);
        return;
    }
}
