/*
 * Sends the typed logname and password with LoginTask. login rejects a non-OK status or an empty
 * user list. On success it publishes the ticket and user, launches the provisions worklet at the
 * published host and closes the window. Exceptions from submitting or launching are logged and
 * shown in the status label, and the window stays open for another try.
 */
package org.quaritix.plugin.ui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.quaritix.entry.User;
import org.quaritix.plugin.util.Host;
import org.quaritix.plugin.worklet.LoginWorklet;
import org.quaritix.plugin.worklet.ProvisionsWorklet;
import org.quaritix.task.LoginTask;
import org.quaritix.task.NetResult;
import org.quaritix.util.Logger;
import org.quaritix.util.Resources;
import org.quaritix.worklet.WorkletContext;

/**
 * The login window. A good login keeps the reply's ticket and user in the login worklet's context
 * as "TICKET" and "USER" and launches the provisions worklet; a failed one says so and the window
 * stays.
 */
public class LoginFrame2 extends JFrame {

    private JTextField lognameField = new JTextField(16);

    private JPasswordField passwordField = new JPasswordField(16);

    private JButton loginButton = new JButton("Login");

    /**
     * Starts as a single space so the label keeps its height before any message appears.
     */
    private JLabel statusLabel = new JLabel(" ");

    public LoginFrame2() {
        setTitle("Quaritix - Login");
        setIconImage(Resources.logoSmall.getImage());
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel form = new JPanel(new GridLayout(2, 2, 6, 6));
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        form.add(new JLabel("Logname:"));
        form.add(lognameField);
        form.add(new JLabel("Password:"));
        form.add(passwordField);

        loginButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                login();
            }
        });
        // Pressing Enter in either field clicks Login.
        getRootPane().setDefaultButton(loginButton);

        JPanel south = new JPanel(new BorderLayout());
        south.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        south.add(statusLabel, BorderLayout.CENTER);
        south.add(loginButton, BorderLayout.EAST);

        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
    }

    private void login() {
        // The launch below needs HOST to be published in this context already.
        WorkletContext context = LoginWorklet.getContext();
        try {
            // getPassword returns a char array, which is turned into a String for the User.
            User user = new User(lognameField.getText(), new String(passwordField.getPassword()));
            NetResult result = new LoginTask().submit(user);
            ArrayList<?> users = (ArrayList<?>) result.getResult();
            // A wrong logname or password is answered OK with no user and no ticket.
            if (result.getStatus() != NetResult.Status.OK || users == null || users.isEmpty()) {
                statusLabel.setText("Login failed.");
                return;
            }
            // TICKET and USER are published before the launch so the provisions worklet can read
            // them.
            context.publish("TICKET", result.getTicket());
            context.publish("USER", users.get(0));
            Logger.log("logged in as " + users.get(0));

            // take removes HOST, so it is published straight back for later launches.
            Host host = (Host) context.take("HOST");
            context.publish("HOST", host);
            // The url is the host's string followed by a class name. launch keeps only what
            // follows the last '/', so the host must end with '/'.
            context.launch(host + ProvisionsWorklet.class.getName(), null);
            // The window is disposed only after a successful launch. If launch throws, control
            // jumps to the catch and the window stays open.
            dispose();
        } catch (Exception e) {
            Logger.log(e.toString());
            statusLabel.setText("Login failed: " + e.getMessage());
        }
    }

    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new LoginFrame2().setVisible(true);
            }
        });
    }
}
