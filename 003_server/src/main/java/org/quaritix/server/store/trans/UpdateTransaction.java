/*
 * Applies a changed entry to a repository chosen by title inside a Prevayler transaction and
 * returns a one-element list with the entry id, or -1 when the repository reports FAILED. An empty
 * title uses the root of the prevalent system as the repository; otherwise the list element with a
 * matching title is taken.
 */
package org.quaritix.server.store.trans;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.jxpath.JXPathContext;
import org.prevayler.TransactionWithQuery;
import org.quaritix.entry.Entry;
import org.quaritix.repos.Repository;
import org.quaritix.util.WorkDate;

/**
 * @see Repository#update(Entry, WorkDate)
 */
public class UpdateTransaction implements TransactionWithQuery
{
    private static final long serialVersionUID = 6877483111806787928L;

    private Entry entry;
    private String title;

    public UpdateTransaction(String title, Entry entry)
    {
        this.title = title;
        this.entry = entry;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.prevayler.TransactionWithQuery#executeAndQuery(java.lang.Object,
     * java.util.Date)
     */
    public Object executeAndQuery(Object prevalentSystem, Date executionTime)
            throws Exception
    {
        JXPathContext jxprevalent = JXPathContext.newContext(prevalentSystem);
        Repository repos;

        String path = "";
        Repository.Status status;

        if (title.length() == 0)
            path = "/";
        else
        {
            // Binding the title as a variable keeps its characters out of the parsed XPath
            // expression.
            jxprevalent.getVariables().declareVariable("title", title);
            path = "/list[title=$title]";
        }

        repos = (Repository) jxprevalent.getValue(path);

        // The execution time comes from Prevayler, so a replay of the journal stamps the same
        // update date.
        status = repos.update(entry, new WorkDate(executionTime));

        Integer id = entry.getId();

        if (status == Repository.Status.FAILED)
            id = -1;

        ArrayList<Object> results = new ArrayList<Object>();
        results.add(id);

        return results;
    }
}
