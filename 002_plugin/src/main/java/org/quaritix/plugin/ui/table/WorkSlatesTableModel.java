/*
 * A read-only table model over the work slates cache, with columns id, name, description, user
 * count and request count. Row i is the i-th cached slate at the moment of each call, and the user
 * count is recomputed by scanning the users cache every time a cell in that column is read.
 */
package org.quaritix.plugin.ui.table;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import org.quaritix.entry.User;
import org.quaritix.entry.WorkSlate;
import org.quaritix.plugin.worklet.AdminWorklet;

public class WorkSlatesTableModel extends AbstractTableModel {
    private String[] columnNames = {"Id", "Name", "Descr", "Users", "Requests"};

    public String getColumnName(int col) {
        return columnNames[col];
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public Object getValueAt(int row, int col) {
        WorkSlate workslate = getRow(row);

        switch (col) {
            case 0:
                return workslate.getId();
            case 1:
                return workslate.getName();
            case 2:
                return workslate.getDescription();
            case 3:
                return getUserCount(workslate);
            case 4:
                // The request count is the size of the slate's work request id list; the requests
                // themselves are not fetched.
                return workslate.getWorkRequestList().size();
        }
        return null;
    }

    public int getRowCount() {
        ArrayList<WorkSlate> slates =
                AdminWorklet.getInstance().getWorkSlatesCache().getCache();
        return slates.size();
    }


    public WorkSlate getRow(int row) {
        ArrayList<WorkSlate> slates =
                AdminWorklet.getInstance().getWorkSlatesCache().getCache();

        // A row outside the cache's current size throws IndexOutOfBoundsException.
        return slates.get(row);
    }

    /**
     * Counts matching list entries across all cached users, so a user who lists the slate twice
     * adds 2; this matches how SingleWorkSlateTableModel builds its user list.
     */
    private int getUserCount(WorkSlate workslate) {
        int count = 0;

        for (User user : AdminWorklet.getInstance().getUsersCache().getCache()) {
            for (Integer keyId : user.getWorkSlateList()) {
                if (keyId.equals(workslate.getId())) {
                    count++;
                }
            }
        }

        return count;
    }
}
