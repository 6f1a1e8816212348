/*
 * A read-only table model over the users cache, with six columns per user. Three of them are
 * derived on each read by matching the ids in the user's service and work slate lists against the
 * services and work slates caches: the joined service names, the joined work slate names, and the
 * total number of work requests across the user's slates. Rows are not copied, so row i is the
 * i-th cached user at the time of each call.
 */
package org.quaritix.plugin.ui.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.quaritix.entry.Service;
import org.quaritix.entry.User;
import org.quaritix.entry.WorkSlate;
import org.quaritix.plugin.worklet.AdminWorklet;

public class UsersTableModel extends AbstractTableModel {

    private String[] columnNames = {"Id", "Logname", "Type", "Services", "Work slate", "Requests"};

    public int getRowCount() {
        ArrayList<User> users =
                AdminWorklet.getInstance().getUsersCache().getCache();

        return users.size();
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public Object getValueAt(int row, int col) {
        User user = getRow(row);

        if (col == 0) {
            return user.getId();
        } else if (col == 1) {
            return user.getLogname();
        } else if (col == 2) {
            return user.getType();
        } else if (col == 3) {
            return getServices(user);
        } else if (col == 4) {
            return getWorkSlateNames(user);
        } else if (col == 5) {
            return getNumOrders(user);
        }

        return null;
    }

    public User getRow(int row) {
        ArrayList<User> users =
                AdminWorklet.getInstance().getUsersCache().getCache();

        // A row outside the cache's current size throws IndexOutOfBoundsException.
        return users.get(row);
    }

    /**
     * No cell can be edited, in any row or column.
     */
    public boolean isCellEditable(int row, int col) {


        return false;
    }

    /**
     * Names follow the order of the user's id list, and ids with no cached service are dropped;
     * for example ids [2, 9] with only 2 cached give a single name, and no matches give "n/a".
     */
    private String getServices(User user) {
        String serviceNames = "";

        List<Integer> userServices = user.getServiceList();

        for (Integer id : userServices) {
            for (Service service : AdminWorklet.getInstance().getServicesCache().getCache()) {
                if (service.getId().equals(id)) {
                    if (serviceNames.length() != 0) serviceNames += ", ";
                    serviceNames += service.getName();
                }
            }
        }

        if (serviceNames.length() == 0) serviceNames = "n/a";
        return serviceNames;
    }

    private String getWorkSlateNames(User user) {
        String workSlateNames = "";
        List<Integer> userWorkSlates = user.getWorkSlateList();

        for (Integer id : userWorkSlates) {
            for (WorkSlate workSlate : AdminWorklet.getInstance().getWorkSlatesCache().getCache()) {
                if (workSlate.getId().equals(id)) {
                    if (workSlateNames.length() != 0) workSlateNames += ", ";
                    workSlateNames += workSlate;
                }
            }
        }

        if (workSlateNames.length() == 0) workSlateNames = "<none>";
        return workSlateNames;
    }

    /**
     * Sums the request-list sizes of the cached slates the user lists; for example slates holding
     * 3 and 4 requests give 7, and a slate listed twice is counted twice.
     */
    private int getNumOrders(User user) {
        int count = 0;
        List<Integer> userWorkSlates = user.getWorkSlateList();

        for (Integer id : userWorkSlates) {
            for (WorkSlate workSlate : AdminWorklet.getInstance().getWorkSlatesCache().getCache()) {
                if (workSlate.getId().equals(id)) {
                    count += workSlate.getWorkRequestList().size();
                }
            }
        }

        return count;
    }

}
