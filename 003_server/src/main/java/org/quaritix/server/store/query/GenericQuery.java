package org.quaritix.server.store.query;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.log4j.Logger;
import org.prevayler.Query;
import org.quaritix.server.util.Helper;

/**
 * Encapsulates an XPath query for Apache's Jakarta-based <i>XPath Support</i>
 * class.
 */
public class GenericQuery implements Query
{
    /**
     * Logs each composed XPath expression at info level before it runs.
     */
    private static Logger logger = Logger.getLogger(GenericQuery.class);

    private String query;
    private String title;
    private Map<String, Object> variables = new HashMap<String, Object>();

    /**
     * The generic constructor for a query
     * 
     * @param title Title of the repository to query. Send an empty string
     *            for root.
     * @param xpath An XPath expression for Commons JXPath library
     */
    public GenericQuery(String title, String xpath)
    {
        this.title = title;
        // A null expression becomes empty, so with a title the query returns the matching
        // repository itself.
        this.query = xpath == null ? "" : xpath;
    }

    /**
     * Give a value to a variable that the XPath expression reads as $name, so that the value is
     * never parsed as part of the expression
     * 
     * @param name Name of the variable
     * @param value Its value
     */
    public void declareVariable(String name, Object value)
    {
        // A later call with the same name replaces the earlier value.
        variables.put(name, value);
    }

    /**
     * 
     * @see org.prevayler.Query#query(java.lang.Object, java.util.Date)
     * 
     * Executes an XPath query. Currently, this only supports Commons JXPath
     * Library.
     * 
     */
    public Object query(Object prevalentSystem, Date executionTime)
            throws Exception
    {
        JXPathContext jx = JXPathContext.newContext(prevalentSystem);

        try
        {
            Iterator iter = null;
            String path = null;

            // Caller variables go in first so that the repository title below wins over any caller
            // variable also named "title".
            for (Map.Entry<String, Object> variable : variables.entrySet())
                jx.getVariables().declareVariable(variable.getKey(), variable.getValue());

            if (title.length() != 0)
            {
                jx.getVariables().declareVariable("title", title);
                // The expression is appended right after the repository step. For example, title
                // "Bugs" with "/list[id=3]" gives "/list [title=$title]/list[id=3]", so it should
                // continue a path or add a predicate.
                path = "/list [title=$title]" + query;
            }
            else
                path = query;

            logger.info("XPath query = " + path);
            iter = jx.iterate(path);

            return Helper.toArrayList(iter);
        }
        catch (Exception e)
        {
            // Printed, then rethrown unchanged, so the caller still sees the failure.
            System.out.println(e);
            throw e;
        }
    }
}
