/*
 * Shows the admin worklet's three caches as tabbed tables and opens the work slates dialog on a
 * chosen slate. refresh reloads every cache and then tells each table model its data changed. The
 * constructor calls it before building the tabs. viewWorkSlates calls it again once the modal
 * dialog returns, so changes made in the dialog show up.
 */
package org.quaritix.plugin.ui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

import org.quaritix.entry.WorkSlate;
import org.quaritix.plugin.cache.Cache;
import org.quaritix.plugin.ui.dialog.ViewWorkSlatesDialog;
import org.quaritix.plugin.ui.table.ServicesTableModel;
import org.quaritix.plugin.ui.table.UsersTableModel;
import org.quaritix.plugin.ui.table.WorkSlatesTableModel;
import org.quaritix.plugin.worklet.AdminWorklet;
import org.quaritix.util.Resources;

/**
 * The administration window: users, services and work slates from the admin worklet's caches,
 * which are refreshed when it opens and again after the work slates dialog closes.
 */
public class AdminFrame4 extends JFrame {

    /**
     * Rows and columns come from the model. The frame only refreshes the model and reads the
     * selected row back through it.
     */
    private JTable usersTable = new JTable(new UsersTableModel());

    private JTable servicesTable = new JTable(new ServicesTableModel());

    private JTable workSlatesTable = new JTable(new WorkSlatesTableModel());

    public AdminFrame4() {
        setTitle("Quaritix - Administration");
        setIconImage(Resources.logoSmall.getImage());
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // The tables already exist as fields, so refresh can notify their models before the tabs
        // are even built.
        refresh();

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Users", new JScrollPane(usersTable));
        tabs.addTab("Services", new JScrollPane(servicesTable));
        tabs.addTab("Work slates", new JScrollPane(workSlatesTable));

        JButton viewButton = new JButton("View work slates");
        viewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                viewWorkSlates();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(viewButton);

        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
    }

    private void refresh() {
        AdminWorklet worklet = AdminWorklet.getInstance();
        // All three caches are reloaded with Timing.NOW before any model is told to redraw.
        worklet.getUsersCache().refresh(Cache.Timing.NOW);
        worklet.getServicesCache().refresh(Cache.Timing.NOW);
        worklet.getWorkSlatesCache().refresh(Cache.Timing.NOW);
        // fireTableDataChanged makes each table reread its row count and values. Without it the
        // tables keep showing the rows they had before.
        for (JTable table : new JTable[]{usersTable, servicesTable, workSlatesTable}) {
            ((AbstractTableModel) table.getModel()).fireTableDataChanged();
        }
    }

    /**
     * Opens the modal dialog on the selected work slate, if any, and shows the caches afresh once
     * it is closed.
     */
    private void viewWorkSlates() {
        // getSelectedRow returns -1 when nothing is selected, which passes a null slate to the
        // dialog. No sorter is installed, so the view row is used as the model row.
        int row = workSlatesTable.getSelectedRow();
        WorkSlate selected = row < 0 ? null : ((WorkSlatesTableModel) workSlatesTable.getModel()).getRow(row);
        // setVisible on a modal dialog blocks until the dialog closes, so the refresh below waits
        // for it.
        new ViewWorkSlatesDialog(this, selected).setVisible(true);
        refresh();
    }

    public static void main(String args[]) {
        // Swing components are built on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new AdminFrame4().setVisible(true);
            }
        });
    }
}
