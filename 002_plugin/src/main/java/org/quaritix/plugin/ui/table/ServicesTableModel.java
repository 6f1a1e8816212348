/*
 * A read-only table model over the services cache, with columns id, name, URL path and the number
 * of users that reference each service. It keeps no copy: row i is the i-th cached service at the
 * moment of each call, and the user count is recomputed by scanning the users cache every time a
 * cell in that column is read.
 */
package org.quaritix.plugin.ui.table;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import org.quaritix.entry.Service;
import org.quaritix.entry.User;
import org.quaritix.plugin.worklet.AdminWorklet;

public class ServicesTableModel extends AbstractTableModel {
    private String[] columnNames = {"Id", "Name", "URL", "Users"};

    public String getColumnName(int col) {
        return columnNames[col];
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public Object getValueAt(int row, int col) {
        Service service = getRow(row);
        switch (col) {
            case 0:
                return service.getId();
            case 1:
                return service.getName();
            case 2:
                return service.getUrlPath();
            case 3:
                return getUserCount(service);
        }
        return null;
    }

    public int getRowCount() {
        ArrayList<Service> services =
                AdminWorklet.getInstance().getServicesCache().getCache();
        return services.size();
    }

    /**
     * Counts matching list entries rather than users, so a user whose list holds the service's id
     * twice adds 2; for example two users, one listing id 5 twice and one once, give 3.
     */
    private int getUserCount(Service service) {
        int count = 0;

        for (User user : AdminWorklet.getInstance().getUsersCache().getCache()) {
            for (Integer svcId : user.getServiceList()) {
                if (svcId.equals(service.getId())) {
                    count++;
                }
            }
        }

        return count;
    }

    public Service getRow(int row) {
        ArrayList<Service> services =
                AdminWorklet.getInstance().getServicesCache().getCache();
        // A row outside the cache's current size throws IndexOutOfBoundsException from
        // ArrayList.get.
        return services.get(row);
    }

}
