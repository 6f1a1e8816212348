/*
 * Inserts one entry into a repository chosen by title inside a Prevayler transaction, dated by the
 * transaction's execution time, and returns a one-element list holding the entry id, or -1 when
 * the repository reports FAILED. An empty title takes the root of the prevalent system as the
 * repository.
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
 * @see Repository#insert(Entry, WorkDate)
 */
public class InsertTransaction implements TransactionWithQuery
{
    private static final long serialVersionUID = -648412558369184361L;

    protected Entry entry;
    protected String title;

    public InsertTransaction(String title, Entry entry)
    {
        super();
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
    {
        JXPathContext jx = JXPathContext.newContext(prevalentSystem);
        Repository repos;

        String path = "";
        Repository.Status status;

        if (title.length() == 0)
            path = "/";
        else
        {
            // The title goes in as $title, so quotes or brackets in it cannot alter the
            // expression.
            jx.getVariables().declareVariable("title", title);
            path = "/list[title=$title]";
        }

        repos = (Repository) jx.getValue(path);
        status = repos.insert(entry, new WorkDate(executionTime));

        // The id is read only after insert returns, so it is whatever the entry holds once the
        // repository has acted on it.
        Integer id = entry.getId();

        if (status == Repository.Status.FAILED)
            id = -1;

        ArrayList<Object> results = new ArrayList<Object>();
        results.add(id);

        return results;
    }
}
