/*
 * A modal Swing dialog for choosing a work slate from the cached list, viewing its work requests
 * in a table, seeing which cached users hold it, and deleting it. The constructor fills the combo
 * box from the work slates cache after initComponents has put a placeholder string at index 0.
 * Each combo selection makes the table model either refresh for that slate or clear, and turns the
 * delete button on or off. Deleting first detaches the slate from the cached users that list it,
 * one user at a time through update, and only then submits the delete. Both server calls take the
 * shared "TICKET" entry from the worklet context and publish a ticket back.
 */
package org.quaritix.plugin.ui.dialog;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import org.quaritix.entry.User;
import org.quaritix.entry.WorkSlate;
import org.quaritix.plugin.ui.table.SingleWorkSlateTableModel;
import org.quaritix.plugin.worklet.AdminWorklet;
import org.quaritix.task.DeleteTask;
import org.quaritix.task.NetResult;
import org.quaritix.task.NetTicket;
import org.quaritix.task.UpdateTask;
import org.quaritix.util.Logger;
import org.quaritix.util.Resources;

public class ViewWorkSlatesDialog extends JDialog {

    /**
     * Enabled only while the combo shows a real work slate (an index above 0); the placeholder and
     * a fresh dialog keep it off.
     */
    private JButton deleteButton;

    private JButton jButton1;

    private JButton jButton2;

    private JLabel jLabel1;

    private JLabel jLabel2;

    private JPanel jPanel1;

    private JScrollPane jScrollPane1;

    private JButton okButton;

    private JTextField usersTextField;

    /**
     * Index 0 holds the placeholder String and every later entry is a WorkSlate added by the
     * constructor, so casting the selected item is only valid when the index is above 0.
     */
    private JComboBox workslatesComboBox;

    /**
     * Its model is the SingleWorkSlateTableModel installed in initComponents; the casts in this
     * class rely on that.
     */
    private JTable workslatesTable;

    /**
     * Opens with nothing selected: the combo stays on the placeholder, the table is empty and
     * delete is disabled.
     */
    public ViewWorkSlatesDialog(Frame parent) {
        this(parent, null);
    }

    public ViewWorkSlatesDialog(Frame parent, WorkSlate defaultWorkSlate) {
        super(parent, true);
        // Must run first, because it creates the combo box, its placeholder entry and the table
        // model that the lines below use.
        initComponents();
        this.setIconImage(Resources.logoSmall.getImage());
        this.setTitle("Quaritix - View work slates");
        this.setLocationRelativeTo(parent);

        // The combo box is filled only once, here, so work slates added to the cache later do not
        // appear until a new dialog is built.
        ArrayList<WorkSlate> workslates = AdminWorklet.getInstance().getWorkSlatesCache().getCache();

        // addItem appends after the placeholder, so cached slate i ends up at combo index i + 1.
        for (WorkSlate workslate : workslates) {
            workslatesComboBox.addItem(workslate);
        }

        // The table is loaded for the default slate directly, so it does not depend on whether
        // setSelectedItem finds an equal entry; the users field and delete button are set only by
        // the combo listener.
        if (defaultWorkSlate != null) {
            workslatesComboBox.setSelectedItem(defaultWorkSlate);
            ((SingleWorkSlateTableModel) workslatesTable.getModel()).refresh(defaultWorkSlate);
        }
    }

    /**
     * Builds the widgets and both GroupLayouts, then packs the dialog to its preferred size, which
     * is why the constructor can only center it after this call.
     */
    private void initComponents() {
        jButton2 = new JButton();
        jButton1 = new JButton();
        jLabel1 = new JLabel();
        workslatesComboBox = new JComboBox<>();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        workslatesTable = new JTable();
        usersTextField = new JTextField();
        jLabel2 = new JLabel();
        okButton = new JButton();
        deleteButton = new JButton();

        jButton2.setText("Delete");
        jButton2.setEnabled(false);

        jButton1.setText("Ok");

        // Closing the window disposes the dialog, the same as the OK button.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setFont(new Font("Tahoma", Font.PLAIN, 14));
        jLabel1.setText("Work slate:");

        workslatesComboBox.setFont(new Font("Tahoma", Font.PLAIN, 14));
        // The model starts out holding only this String; the constructor's WorkSlate entries
        // follow it, so the model mixes a String at index 0 with WorkSlate objects after it.
        workslatesComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"-- Select --"}));
        // Runs on every change of selection, including programmatic ones such as removing the
        // selected item after a delete.
        workslatesComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                workslatesComboBoxActionPerformed(evt);
            }
        });

        workslatesTable.setModel(new SingleWorkSlateTableModel());
        jScrollPane1.setViewportView(workslatesTable);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The table's scroll pane prefers a width of 303 and may grow without limit, with the
        // default container gap on each side.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 303, Short.MAX_VALUE)
                                .addContainerGap()
                        )
        );
        // Vertically the scroll pane prefers 158 and may grow, with a container gap only below it.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 158, Short.MAX_VALUE)
                                .addContainerGap()
                        )
        );

        usersTextField.setFont(new Font("Tahoma", Font.PLAIN, 14));
        usersTextField.setText("<none>");
        usersTextField.setEnabled(false);

        jLabel2.setFont(new Font("Tahoma", Font.PLAIN, 14));
        jLabel2.setText("Users:");

        okButton.setFont(new Font("Tahoma", Font.PLAIN, 14));
        okButton.setText("Ok");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        deleteButton.setFont(new Font("Tahoma", Font.PLAIN, 14));
        // The icon is loaded from the root of the classpath; if the image is absent, getResource
        // returns null and building the ImageIcon fails, so the dialog cannot be constructed.
        deleteButton.setIcon(new ImageIcon(getClass().getResource("/remove2.png")));
        // Starts disabled because the combo starts on the placeholder.
        deleteButton.setEnabled(false);
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Four horizontal rows: the label with the combo, the table panel, the users label with
        // its field, and the delete and OK buttons aligned to the trailing edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jLabel1)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(workslatesComboBox, GroupLayout.PREFERRED_SIZE, 123, GroupLayout.PREFERRED_SIZE)
                                .addGap(140, 140, 140)
                        )
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(14, Short.MAX_VALUE)
                        )
                        .addGroup(GroupLayout.Alignment.TRAILING,
                                layout.createSequentialGroup()
                                        .addContainerGap(44, Short.MAX_VALUE)
                                        .addComponent(jLabel2)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(usersTextField, GroupLayout.PREFERRED_SIZE, 241, GroupLayout.PREFERRED_SIZE)
                                        .addGap(20, 20, 20)
                        )
                        .addGroup(GroupLayout.Alignment.TRAILING,
                                layout.createSequentialGroup()
                                        .addContainerGap(233, Short.MAX_VALUE)
                                        .addComponent(deleteButton)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(okButton)
                                        .addContainerGap()
                        )
        );
        // Top to bottom: the combo row, the users row, an 18-pixel gap, the table panel, then the
        // button row, which holds OK at a fixed height of 29.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(workslatesComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(usersTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel2))
                                .addGap(18, 18, 18)
                                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(deleteButton))
                                .addContainerGap(16, Short.MAX_VALUE)
                        )
        );

        pack();
    }

    /**
     * Index 0 is the placeholder: it clears the users field, disables delete and empties the
     * table. Any other index is a WorkSlate: the table is reloaded for it from the server, its
     * users are shown and delete is enabled.
     */
    private void workslatesComboBoxActionPerformed(ActionEvent evt) {
        // The cast relies on the model installed in initComponents.
        SingleWorkSlateTableModel model = ((SingleWorkSlateTableModel) workslatesTable.getModel());

        if (workslatesComboBox.getSelectedIndex() == 0) {
            deleteButton.setEnabled(false);
            usersTextField.setText("<none>");
            model.clear();
            return;
        }

        // An index above 0 means the entry is one of the WorkSlate objects the constructor added.
        WorkSlate ws = (WorkSlate) workslatesComboBox.getSelectedItem();
        // The refresh must come first: it rebuilds the model's user list that the loop below
        // reads.
        model.refresh(ws);

        String names = "";
        for (User user : model.getUsers()) {
            if (names.length() != 0) names += ", ";
            names += user;
        }
        usersTextField.setText(names.length() == 0 ? "<none>" : names);
        // Delete is enabled even when users hold the slate, because delete detaches them first.
        deleteButton.setEnabled(true);
    }

    /**
     * Deletes the selected work slate; on success it leaves the combo box.
     */
    private void deleteButtonActionPerformed(ActionEvent evt) {
        // Delete is enabled only while the index is above 0, so the selected item is a WorkSlate
        // here.
        WorkSlate ws = (WorkSlate) workslatesComboBox.getSelectedItem();
        if (delete(ws)) {
            // Removing the selected entry makes the model select the entry before it, which fires
            // the combo listener; for example, removing the slate at index 1 selects the
            // placeholder and clears the table.
            workslatesComboBox.removeItem(ws);
        }
    }

    /**
     * OK only closes the dialog; deletes have already been sent to the server when their button
     * was pressed.
     */
    private void okButtonActionPerformed(ActionEvent evt) {
        dispose();
    }

    /**
     * Detaches the work slate from every cached user, saving each changed user to the server, and
     * then deletes the slate itself. It returns true only when the delete replies OK with exactly
     * one id. Any exception, or a refused request, prints a stack trace and yields false.
     */
    private boolean delete(WorkSlate workSlate) {
        // Holds a ticket only while it has been taken but not yet published back, so the catch
        // block knows whether it must return it.
        NetTicket ticket = null;
        try {
            // first check to see if the work slate is in use by any user
            ArrayList<User> users = AdminWorklet.getInstance().getUsersCache().getCache();
            ArrayList<Integer> affectedUsers = new ArrayList<>();
            Integer wsId;

            // The cached User objects are changed in place, so the cache shows the detach as soon
            // as the list entry is removed.
            for (User user : users) {
                // Reset for each user, so a match found for one user is not carried over to the
                // next.
                wsId = null;
                for (Integer keyId : user.getWorkSlateList()) {
                    // equals compares the Integer values; == would compare the boxed objects.
                    if (keyId.equals(workSlate.getId())) {
                        Logger.log("user " + user + " points to this work slate");
                        wsId = keyId;
                        break;
                    }
                }

                // wsId is declared Integer, so remove below resolves to remove(Object) and drops
                // the first equal entry instead of treating the id as an index; for example [7, 3]
                // with id 3 becomes [7].
                if (wsId != null) {
                    // this work slate is assigned to the user - remove it
                    // from the user's list.
                    user.getWorkSlateList().remove(wsId);
                    // The method stops at the first failed update, and users already updated stay
                    // detached on the server; the user that failed keeps the slate, as the server does.
                    if (!update(user)) {
                        // add appends, so the restored id may change position: [3, 7] with 3
                        // removed and re-added becomes [7, 3].
                        user.getWorkSlateList().add(wsId);
                        return false;
                    }
                }
            }

            // The session ticket is taken out of the shared context and published back with the
            // reply's ticket, so the next request can take it again; a failed request puts the
            // taken ticket back.
            ticket = (NetTicket) AdminWorklet.getInstance().getContext().take("TICKET");
            DeleteTask deleteTask = new DeleteTask();
            NetResult result = deleteTask.submit("WorkSlates", workSlate, ticket);
            // Any exception thrown here goes to the catch block, which publishes the ticket that
            // was taken, since ticket is still set at this point.
            result.check("delete failed");
            AdminWorklet.getInstance().getContext().publish("TICKET", result.getTicket());
            // Cleared once the reply's ticket has been published, so a later exception, for
            // instance in the cast below, cannot publish the old ticket over the new one.
            ticket = null;
            // The status is checked only after the new ticket has been published, so a refused
            // delete still leaves a usable ticket in the context.
            if (result.getStatus() != NetResult.Status.OK) {
                return false;
            }

            // The reply is read as a list of deleted ids: exactly one id counts as success, while
            // an empty, null or longer list gives false.
            ArrayList<Integer> list = (ArrayList<Integer>) result.getResult();
            if (list != null && list.size() == 1) return true;
            else return false;
        } catch (Exception | Error e) {
            e.printStackTrace();
            if (ticket != null) AdminWorklet.getInstance().getContext().publish("TICKET", ticket);
            return false;
        }
    }

    /**
     * Saves a user to the "Accounts" store. It returns false, after showing an error dialog, when
     * no ticket is available or the request throws or is refused; the taken ticket then goes back.
     */
    private boolean update(User user) {
        Logger.log("update started for " + user);
        // Same pattern as in delete: set only after a ticket has been taken, so the catch block
        // can return it.
        NetTicket ticket = null;

        try {
            UpdateTask updateTask = new UpdateTask();
            ticket = (NetTicket) AdminWorklet.getInstance().getContext().take("TICKET");
            // With no ticket, no request is sent; delete then puts the work slate back into the
            // user's list.
            if (ticket == null) {
                JOptionPane.showMessageDialog(this, "Internal error: ticket not found.", "Quaritix", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            NetResult result = updateTask.submit("Accounts", user, ticket);
            result.check("update failed");

            Logger.log("status = " + result.getStatus());

            // The reply ids are only logged; success does not depend on them, so a request that
            // gets past check with an empty reply still returns true.
            ArrayList<Integer> reply = (ArrayList<Integer>) result.getResult();
            if (reply != null && reply.size() != 0) {
                Logger.log("update successful ticket = " + result.getTicket().getNumber());
                Integer id = reply.get(0);
                Logger.log("user id = " + id);
            }
            // Reached only after check has passed; the reply's ticket takes the place of the one
            // that was taken.
            AdminWorklet.getInstance().getContext().publish("TICKET", result.getTicket());

            Logger.log("successfully updated " + user);
            return true;
        } catch (Exception | Error e) {
            Logger.log(e.toString());
            if (ticket != null) AdminWorklet.getInstance().getContext().publish("TICKET", ticket);
            // The error dialog is modal and parented to this dialog, so the delete loop waits
            // until it is dismissed before returning false.
            JOptionPane.showMessageDialog(this, "Update of " + user + " failed.", "Quaritix", JOptionPane.ERROR_MESSAGE);
            return false;
        }

    }


    /**
     * Launches the dialog on its own, on the event dispatch thread with a new hidden frame as
     * parent; closing the window ends the JVM.
     */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                ViewWorkSlatesDialog dialog = new ViewWorkSlatesDialog(new JFrame());
                dialog.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

}
