package org.quaritix.entry;

import java.util.ArrayList;
import java.util.List;

import org.quaritix.util.WorkDate;

/**
 * A WorkRequest is created on every request for service.
 * 
 * 
 */
public class WorkRequest extends Entry
{
	private static final long serialVersionUID = 5262225962719057548L;

	public enum Status {
		NA,
		OPEN,		// The request has been opened.
		DISPATCHED,	// The request has been dispatched to a worker.
		STARTED,	// Work has launched on this request.
		HOLD,		// Awaiting parts and or last minute information.
		FINISHED,	// Work is finished on this request.
		CLOSED,		// The request has been closed.
		PENDING,
		RECURRING
	}

	protected Integer serviceId = -1;
	protected String descr = "";
	protected List<Comment> comments = new ArrayList<Comment>();

	// Generated future work request id, if any.
	protected Integer futureId = -1;

	protected Integer inventoryId = -1;

	protected List<Audit> trail = new ArrayList<Audit>();
	protected WorkDate requestDate = new WorkDate(System.currentTimeMillis());
	protected WorkDate assignedDate = null;
	protected WorkDate completeDate = null;
	protected List<Integer> supplies = new ArrayList<Integer>();
	
	public List<Comment> getComments()
	{
		return comments;
	}

	public void setComments(List<Comment> comments)
	{
		this.comments = comments;
	}

	public String getDescr()
	{
		return descr;
	}

	public void setDescr(String descr)
	{
		this.descr = descr;
	}

	public Integer getServiceId() {
		return serviceId;
	}

	public void setServiceId(Integer serviceId)
	{
		this.serviceId = serviceId;
	}

	public String toString()
	{
		return descr;
	}

	public void setFutureId(Integer futureId) {
		this.futureId = futureId;
	}

	public WorkDate getCompleteDate() {
		return completeDate;
	}

	public void setCompleteDate(WorkDate completeDate) {
		this.completeDate = completeDate;
	}

	public WorkDate getAssignedDate() {
		return assignedDate;
	}

	public void setAssignedDate(WorkDate assignedDate) {
		this.assignedDate = assignedDate;
	}

	public WorkDate getRequestDate() {
		return requestDate;
	}

	public void setRequestDate(WorkDate requestDate) {
		this.requestDate = requestDate;
	}

	/**
	 * Status is never overwritten; each change appends an audit, so the trail keeps the full
	 * history in order.
	 */
	public void setStatus(Integer byId, Status status)
	{
		trail.add(new Audit(byId, status));
	}

	public void setStatus(Status status)
	{
		// The audit is attributed to the last updating user, which stays -1 until an update user
		// is set.
		this.setStatus(this.getUpdateUserId(), status);
	}

	/**
	 * The current status is the last audit in the trail, or NA when no status has ever been set.
	 */
	public Status getStatus()
	{
		if (trail.isEmpty()) return Status.NA;
		int size = trail.size();
		return trail.get(size - 1).getStatus();
	}

	public List<Audit> getTrail() {
		return trail;
	}

	public Integer getInventoryId() {
		return inventoryId;
	}

	public void setInventoryId(Integer inventoryId) {
		this.inventoryId = inventoryId;
	}

	public Integer getFutureId() {
		return futureId;
	}

	public List<Integer> getSupplies() {
		return supplies;
	}
}
