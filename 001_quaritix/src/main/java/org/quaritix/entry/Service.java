package org.quaritix.entry;

/**
 * A Service is offered to users; its url path names what the client launches for it.
 * 
 *
 */
public class Service extends Entry
{
	private static final long serialVersionUID = -5090370385623591530L;

	protected String name;
	protected String urlPath;

	public Service()
	{
	}

	/**
	 * Leaves the id as Entry sets it; a server insert assigns one.
	 */
	public Service(String name, String urlPath)
	{
		this.name = name;
		this.urlPath = urlPath;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getUrlPath()
	{
		return urlPath;
	}

	public void setUrlPath(String urlPath)
	{
		this.urlPath = urlPath;
	}

	/**
	 * Buttons, messages and lists show a service by its name; this is null while no name is set.
	 */
	public String toString()
	{
		return name;
	}
}
