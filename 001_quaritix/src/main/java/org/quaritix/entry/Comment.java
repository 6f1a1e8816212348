package org.quaritix.entry;

import java.io.Serializable;

/**
 * A Comment is a note on a work request. It is not an Entry: it carries no brand, so the brand
 * that NetTask reads inside a work request is always the request's own.
 * 
 *
 */
public class Comment implements Serializable
{
	private static final long serialVersionUID = -2201873360541193075L;

	/**
	 * An unsaved comment has empty text and user id -1 rather than nulls.
	 */
	protected String text = "";
	protected Integer userId = -1;

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public Integer getUserId()
	{
		return userId;
	}

	public void setUserId(Integer userId)
	{
		this.userId = userId;
	}
}
