/*
 * Builds one button for each service the logged-in user holds. The constructor reads USER from the
 * provisions worklet's context, fetches all services with Helper.query and keeps those whose ids
 * are in the user's service list. A button click launches the worklet named by the host plus the
 * service's url path. A failed launch is logged and reported in an error dialog.
 */
package org.quaritix.plugin.ui;

import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.quaritix.entry.Service;
import org.quaritix.entry.User;
import org.quaritix.plugin.util.Host;
import org.quaritix.plugin.worklet.ProvisionsWorklet;
import org.quaritix.util.Helper;
import org.quaritix.util.Logger;
import org.quaritix.util.Resources;
import org.quaritix.worklet.WorkletContext;

/**
 * Shows a button for each service that the logged-in user holds; choosing one launches the
 * worklet named by the service's url path.
 */
public class ProvisionsFrame2 extends JFrame {

    public ProvisionsFrame2() {
        setTitle("Quaritix - Provisions");
        setIconImage(Resources.logoSmall.getImage());
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        WorkletContext context = ProvisionsWorklet.getInstance().getContext();
        // Taking and then publishing leaves USER in the context for other worklets while reading
        // it here.
        User user = (User) context.take("USER");
        context.publish("USER", user);

        // A row count of zero lets the grid add one row per component.
        JPanel panel = new JPanel(new GridLayout(0, 1, 6, 6));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel("Services of " + user + ":"));

        // An unsent query gives an empty list, so the frame then shows only its label.
        ArrayList<Service> services = Helper.query("Services", "/list [ id >= 0 ]", context);
        // The loop variable is final so the anonymous listener can capture it.
        for (final Service service : services) {
            // List.contains compares the Integer ids with equals, so boxing does not affect the
            // match.
            if (!user.getServiceList().contains(service.getId())) continue;
            JButton button = new JButton(service.getName());
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    launch(service);
                }
            });
            panel.add(button);
        }

        getContentPane().add(panel);
        pack();
        setLocationRelativeTo(null);
    }

    private void launch(Service service) {
        WorkletContext context = ProvisionsWorklet.getInstance().getContext();
        // HOST is taken and put straight back so it stays available for later clicks.
        Host host = (Host) context.take("HOST");
        context.publish("HOST", host);
        try {
            // The url path follows the host, and launch uses only the text after the last '/'.
            context.launch(host + service.getUrlPath(), null);
        } catch (Exception e) {
            Logger.log(e.toString());
            JOptionPane.showMessageDialog(this, "Could not open " + service + ".", "Quaritix", JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new ProvisionsFrame2().setVisible(true);
            }
        });
    }
}
