/*
 * Holds one host reply: a status, an error message, an optional ticket and the result payload,
 * plus the task that produced it and an optional listener. NetTask fills it either from a
 * serialized object or field by field from JSON. check turns a failed reply into a listener
 * callback or a thrown Error, so callers can test a reply in one call.
 */
package org.quaritix.task;

import java.io.Serializable;
import java.util.ArrayList;

public class NetResult implements Serializable
{
	private static final long serialVersionUID = -6816888950191256394L;
	public static final int OK = 0;
	public static final int NOT_OK = 1;
	public static final int REMOTE_NOT_OK = 2;
	
	private Object result;
	/**
	 * A new result counts as failed until a status is set; a JSON reply sets it from the "status"
	 * field.
	 */
	private Status status = Status.NOT_OK;
	private NetTicket ticket;
	private String errMessage;
	private String brand;
	private NetTask task;
	private TaskListener listener;
	
	public enum Status 
	{
		OK, NOT_OK, REMOTE_NOT_OK
	}
	
	public Object getResult()
	{
		return result;
	}
	public void setResult(Object result)
	{
		this.result = result;
	}
	public Status getStatus()
	{
		return status;
	}
	public void setStatus(Status status)
	{
		this.status = status;
	}
	
	public void setTicket(NetTicket ticket)
	{
		this.ticket = ticket;
	}
	
	public NetTicket getTicket()
	{
		return ticket;
	}
	
	public String getErrMessage()
	{
		return errMessage;
	}
	
	public void setErrMessage(String errMessage)
	{
		this.errMessage = errMessage;
	}
	
	/**
	 * Passes only when the status is OK and the result is non-null; the result must be null or an
	 * ArrayList, or the cast throws. On failure the message joins the caller's text, the list, the
	 * status and the host's error text, for example "load (ArrayList=null,status=NOT_OK): no
	 * entry". With a listener set it receives trapped, otherwise an Error is thrown.
	 */
	public void check (String message)
	{
		status = getStatus();
		ArrayList result = (ArrayList) getResult();
		if (status == Status.OK && result != null)
			return;
		errMessage = message + " (ArrayList=" + result + ",status=" + status + "): " + getErrMessage();
		if (listener != null)
			listener.trapped(this);
		else throw new Error (errMessage);
	}
	
	public NetTask getTask()
	{
		return task;
	}
	
	public void setTask(NetTask task)
	{
		this.task = task;
	}

	
	public TaskListener getListener()
	{
		return listener;
	}

	
	public void setListener(TaskListener listener)
	{
		this.listener = listener;
	}

	
	public String getBrand()
	{
		return brand;
	}

	
	public void setBrand(String brand)
	{
		this.brand = brand;
	}

}
