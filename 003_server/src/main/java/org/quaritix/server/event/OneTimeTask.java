/*
 * Runs a one-time entry. On each execution it fetches the Recurring entry by id and lets the
 * inherited fire decide whether to create the work request. Only after a successful fire does it
 * remove its own schedule and store the entry disabled, with its last-fired time.
 */
package org.quaritix.server.event;

import it.sauronsoftware.cron4j.Scheduler;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.quaritix.entry.event.Recurring;
import org.quaritix.server.util.Helper;
import org.quaritix.util.WorkDate;

/**
 * Represents a one time task.
 */
public class OneTimeTask extends RecurringTask {
	private static Logger logger = Logger.getLogger(OneTimeTask.class);

	/**
	 * Default constructor.
	 * 
	 * @param eventId
	 *            The one time event's id.
	 * @param prevayler
	 *            Ye 'ol prevayler.
	 */
	public OneTimeTask(Integer eventId, Prevayler prevayler) {
		super(eventId, prevayler);
	}

	/**
	 * When fire returns false, nothing here changes and the schedule stays in place for the next
	 * pattern match.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void execute(TaskExecutionContext context) throws RuntimeException {
		try {
			Recurring recurring = (Recurring) Helper.fetch("Futures", eventId,
					prevayler);
			if (recurring == null) {
				logger.warn("event id = " + eventId + " NOT found");
				return;
			}

			// Fire if necessary
			if (fire(recurring, context) == false)
				return;

			// If fired, deschedule
			String scheduleId = recurring.getScheduleId();
			if (scheduleId != null) {
				// The scheduler is taken from the context, so this path needs a non-null context,
				// although fire itself accepts null.
				Scheduler scheduler = context.getScheduler();
				scheduler.deschedule(scheduleId);
				logger.info("descheduled id = " + scheduleId + " event ["
						+ recurring + "] type = "
						+ recurring.getClass().getSimpleName() + " id = "
						+ recurring.getId());
			}

			// One time events are disabled once fired.
			long current = System.currentTimeMillis();
			recurring.setLastFired(new WorkDate(current));
			recurring.setEnabled(false);
			recurring.setScheduleId(null);
			Helper.insert("Futures", recurring, prevayler);
			logger.info("updated event [" + recurring + "] id = "
					+ recurring.getId() + " disabled");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			logger.info("execute done");
		}
	}
}
