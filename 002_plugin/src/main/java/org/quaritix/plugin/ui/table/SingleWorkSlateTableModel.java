/*
 * A table model for one work slate, listing its work requests with id, status, service name and
 * description. refresh collects the cached users that list the slate, then queries the server for
 * each work request id in turn, passing along a single ticket taken from the worklet context. Each
 * fetched request is stored together with its service name, looked up in the services cache. clear
 * empties the rows but leaves the user list as it was.
 */
package org.quaritix.plugin.ui.table;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import org.quaritix.entry.Service;
import org.quaritix.entry.User;
import org.quaritix.entry.WorkRequest;
import org.quaritix.entry.WorkSlate;
import org.quaritix.plugin.worklet.AdminWorklet;
import org.quaritix.task.NetResult;
import org.quaritix.task.NetTicket;
import org.quaritix.task.QueryTask;
import org.quaritix.util.Logger;

public class SingleWorkSlateTableModel extends AbstractTableModel {
    /**
     * Filled in step with serviceNames, so index i in both lists belongs to the same work request
     * row.
     */
    private ArrayList<WorkRequest> workOrders = new ArrayList<WorkRequest>();
    private ArrayList<String> serviceNames = new ArrayList<String>();
    private ArrayList<User> users = new ArrayList<User>();
    private String[] columnNames = {"Id", "Status", "Service", "Descr"};

    /**
     * users is left untouched, so getUsers still returns the users found by the last refresh.
     */
    public void clear() {
        workOrders.clear();
        serviceNames.clear();
        fireTableDataChanged();
    }

    public void refresh(WorkSlate workSlate) {
        users.clear();
        ArrayList<User> cache = AdminWorklet.getInstance().getUsersCache().getCache();

        // A user is added once for each matching entry, so a user whose list holds the slate's id
        // twice appears twice.
        for (User user : cache) {
            for (Integer keyid : user.getWorkSlateList()) {
                if (keyid.equals(workSlate.getId())) {
                    users.add(user);
                }
            }
        }

        workOrders.clear();
        serviceNames.clear();

        // One ticket is taken for the whole loop; each query that returns a request hands its
        // reply ticket on to the next query.
        NetTicket ticket = (NetTicket) AdminWorklet.getInstance().getContext().take("TICKET");

        for (Integer keyId : workSlate.getWorkRequestList()) {
            // For example, request id 42 gives the criteria "/list [ id = 42 ]".
            String criteria = "/list [ id = " + keyId + " ]";
            try {
                QueryTask query = new QueryTask();
                NetResult result = query.submit("Clearinghouse", criteria, ticket);
                result.check("query failed");

                ArrayList<WorkRequest> list = (ArrayList<WorkRequest>) result.getResult();
                // An empty result ends the loop, so later ids are not queried; an exception only
                // skips that id, and the loop goes on with the same ticket.
                if (list.size() != 0) {
                    WorkRequest wo = list.get(0);
                    workOrders.add(wo);
                    ticket = result.getTicket();
                    serviceNames.add(decode(wo.getServiceId()));
                } else {
                    break;
                }
            } catch (Exception | Error ex) {
                Logger.log(ex.toString());
            }
        }

        // Only a non-null ticket is published, so if take returned null, nothing is written back
        // to the context.
        if (ticket != null) AdminWorklet.getInstance().getContext().publish("TICKET", ticket);

        this.fireTableDataChanged();
    }

    /**
     * The cached users that hold the work slate of the last refresh.
     */
    public ArrayList<User> getUsers() {
        return users;
    }

    public int getRowCount() {
        return workOrders.size();
    }


    public String getColumnName(int col) {
        return columnNames[col];
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public Object getValueAt(int row, int col) {

        // Rows past the end give null instead of throwing, which covers a table that repaints
        // while the lists are being refilled.
        if (row >= this.getRowCount()) return null;

        WorkRequest wo = workOrders.get(row);

        if (col == 0) {
            return wo.getId();
        } else if (col == 1) {
            return decode(wo.getStatus());
        } else if (col == 2) {
            return serviceNames.get(row);
        } else if (col == 3) {
            return wo.getDescr();
        } else {
            return null;
        }
    }

    /**
     * Any other status, including null, is shown as "N/A".
     */
    private String decode(WorkRequest.Status status) {
        if (status == WorkRequest.Status.CLOSED) {
            return "Closed";
        } else if (status == WorkRequest.Status.OPEN) {
            return "Open";
        } else if (status == WorkRequest.Status.DISPATCHED) {
            return "Dispatched";
        } else {
            return "N/A";
        }
    }

    /**
     * Linear scan of the services cache; an unknown or null id finds no match and gives "N/A".
     */
    private String decode(Integer serviceId) {
        ArrayList<Service> services =
                AdminWorklet.getInstance().getServicesCache().getCache();

        for (Service service : services) {
            if (service.getId().equals(serviceId)) {
                return service.getName();
            }
        }

        return "N/A";
    }

}
