package org.quaritix.server.event;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.prevayler.Prevayler;
import org.quaritix.entry.Comment;
import org.quaritix.entry.WorkRequest;
import org.quaritix.entry.WorkSlate;
import org.quaritix.entry.event.Recurring;
import org.quaritix.server.util.Helper;
import org.quaritix.util.WorkDate;

/**
 * Represents a recurring task in the scheduler. The task keeps only the
 * event id and fetches the event whenever it executes.
 */
public class RecurringTask extends Task {
	/**
	 * Only the id is kept, so each run sees the latest stored version of the event.
	 */
	private static Logger logger = Logger.getLogger(RecurringTask.class);
	protected final Integer eventId;
	protected final Prevayler prevayler;

	/**
	 * Default constructor.
	 * 
	 * @param eventId
	 *            The recurring event's id.
	 * @param prevayler
	 *            Ye 'ol prevayler.
	 */
	public RecurringTask(Integer eventId, Prevayler prevayler) {
		this.eventId = eventId;
		this.prevayler = prevayler;
	}

	/**
	 * Attempts to fire if recurring event is enabled.
	 */
	@Override
	public void execute(TaskExecutionContext context)
			throws RuntimeException {
		// Every exception is logged and swallowed so cron4j keeps running the task.
		try {
			Recurring recurring = (Recurring) Helper.fetch("Futures", eventId,
					prevayler);
			if (recurring == null) {
				logger.warn("Event id = " + eventId
						+ " NOT found; it will be purged at next server startup.");
				return;
			}

			// Fire if necessary
			if (fire(recurring, context) == false)
				return;

			// If fired, update with new time
			long current = System.currentTimeMillis();
			// lastFired is written only when a request was actually created.
			recurring.setLastFired(new WorkDate(current));
			Helper.insert("Futures", recurring, prevayler);
			logger.info("updated event id = " + recurring.getId());
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
		} finally {
			logger.info("execute done");
		}
	}

	/**
	 * A fairly large method, attempts to fire the recurring event if necessary.
	 * 
	 * @param recurring
	 *            The recurring event.
	 * @param context
	 *            The task execution context, may be null.
	 * @return True if fired.
	 * @throws Exception
	 *             Thrown on exception.
	 */
	@SuppressWarnings("deprecation")
	protected boolean fire(Recurring recurring, TaskExecutionContext context)
			throws Exception {
		logger.info("attempting to fire event [" + recurring + "] type = "
				+ recurring.getClass().getSimpleName() + " id = " + eventId);

		// Enable ?
		if (recurring.isEnabled() == false) {
			logger.warn("event id = " + eventId + " NOT enabled");
			return false;
		}

		// Executeable ?
		long starts = recurring.getStarts().getTime();
		long ends = recurring.getEnds().getTime();
		long current = System.currentTimeMillis();

		// Not started
		if (starts > current) {
			logger.info("NOT FIRING event [" + recurring + "] id = "
					+ recurring.getId() + " begins forward ["
					+ new Date(starts) + "]");
			return false;
		}

		// Already expired
		if (ends < current) {
			logger.info("NOT FIRING event [" + recurring + "] id = " + eventId
					+ " expired [" + new Date(ends) + "], descheduling");
			String scheduleId = recurring.getScheduleId();
			// A null context only skips descheduling; the event is still disabled and saved.
			if (scheduleId != null && context != null) {
				context.getScheduler().deschedule(scheduleId);
			}
			recurring.setEnabled(false);
			recurring.setScheduleId(null);
			Helper.insert("Futures", recurring, prevayler);
			return false;
		}

		// Sanity check
		logger.info("FIRING event [" + recurring + "] id = " + eventId
				+ " starts [" + new Date(starts) + "] ends ["
				+ new Date(ends) + "]");
		if (recurring.getTemplate() == null) {
			logger.error("FIRING event [" + recurring + "] id = " + eventId
					+ " template null???");
			return false;
		}

		// Copy the template into a new request
		WorkRequest request = (WorkRequest) Helper.copy(recurring.getTemplate());
		// An id of -1 lets the insert assign a new one.
		request.setId(-1);

		// Request date will be "now"
		WorkDate now = new WorkDate(current);
		request.setRequestDate(now);
		request.setFutureId(eventId);

		// Get work slate if any, collect request list
		List<Integer> workRequestList = null;
		WorkSlate slate = null;
		if (recurring.getWorkSlateId() != -1) {
			String repository = "WorkSlates";
			slate = (WorkSlate) Helper.fetch(repository,
					recurring.getWorkSlateId(), prevayler);
			if (slate == null)
				logger.warn("work slate id = " + recurring.getWorkSlateId()
						+ " NOT found in '" + repository + "'");
			else {
				workRequestList = slate.getWorkRequestList();
			}
		}

		// if OPEN, CLOSED or no slate, insert as OPEN without a slate
		WorkRequest.Status status = request.getStatus();
		// A missing slate, or an OPEN or CLOSED template, creates a plain OPEN request that no
		// slate gets.
		if (slate == null || status == WorkRequest.Status.OPEN
				|| status == WorkRequest.Status.CLOSED) {
			request.setStatus(Recurring.SYSTEM_USER, WorkRequest.Status.OPEN);

			// Get comment buffer
			Comment comment = new Comment();
			String text = "Initially inserted by event id = " + eventId + "\n";
			text += "Added as OPEN "
					+ recurring.getClass().getSimpleName() + " request\n";
			text += "Event expires on "
					+ new Date(recurring.getEnds().getTime());
			comment.setText(text);
			// Comments are always attributed to the system user.
			comment.setUserId(Recurring.SYSTEM_USER);
			request.getComments().add(comment);
			Integer id = Helper.insert("Clearinghouse", request, prevayler);
			if (id == -1) {
				logger.error("insert into repository 'Clearinghouse' FAILED for template");
				return false;
			}
			logger.warn("ADDED request id = " + id + " with status = "
					+ request.getStatus());
			logger.warn("DID NOT UPDATE work slate id = "
					+ recurring.getWorkSlateId() + " template status = "
					+ status);
			return true;
		}

		// Log the requests already on the work slate
		for (Integer integer : workRequestList) {
			logger.info("work slate '" + slate + "' contains request id = "
					+ integer);
		}

		// Insert into repository with the template status, then associate
		// request with slate
		request.setAssignedDate(now);
		Comment comment = new Comment();
		String text = "Initially inserted by event id = " + eventId + "\n";
		text += "Added to work slate '" + slate.getName() + "' as "
				+ request.getStatus() + " "
				+ recurring.getClass().getSimpleName() + " request\n";
		text += "Event expires on " + new Date(recurring.getEnds().getTime());
		comment.setText(text);
		comment.setUserId(Recurring.SYSTEM_USER);
		request.getComments().add(comment);
		Integer requestId = Helper.insert("Clearinghouse", request, prevayler);
		// -1 from insert means failure; the slate is then left unchanged.
		if (requestId == -1) {
			logger.error("insert into repository 'Clearinghouse' FAILED for template");
			return false;
		}

		// Associate work request with slate
		slate.getWorkRequestList().add(requestId);
		Helper.insert("WorkSlates", slate, prevayler);
		logger.info("ADDED request id = " + requestId + " to work slate ["
				+ slate + "] id = " + recurring.getWorkSlateId());
		return true;
	}
}
