/*
 * Drives the admin client end to end in real Swing windows, against a ServerFixture started once
 * for the whole class. Before each test, HOST is published as the server url without its task
 * path. After each test, all windows are disposed and HOST, TICKET and USER are taken, so tests
 * share the singleton context but not its contents. The helpers run actions on the event thread,
 * wait for windows, find components by type and predicate, and set up server data through tasks
 * using the fixture's ticket.
 */
package org.quaritix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.quaritix.server.ServerFixture.list;
import static org.quaritix.server.ServerFixture.login;
import static org.quaritix.server.ServerFixture.ticket;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quaritix.entry.User;
import org.quaritix.entry.WorkRequest;
import org.quaritix.entry.WorkSlate;
import org.quaritix.plugin.ui.AdminFrame4;
import org.quaritix.plugin.ui.LoginFrame2;
import org.quaritix.plugin.ui.ProvisionsFrame2;
import org.quaritix.plugin.ui.dialog.ViewWorkSlatesDialog;
import org.quaritix.plugin.ui.table.ServicesTableModel;
import org.quaritix.plugin.ui.table.SingleWorkSlateTableModel;
import org.quaritix.plugin.ui.table.UsersTableModel;
import org.quaritix.plugin.ui.table.WorkSlatesTableModel;
import org.quaritix.plugin.util.Host;
import org.quaritix.plugin.worklet.AdminWorklet;
import org.quaritix.plugin.worklet.LoginWorklet;
import org.quaritix.plugin.worklet.ProvisionsWorklet;
import org.quaritix.server.ServerFixture;
import org.quaritix.task.InsertTask;
import org.quaritix.task.NetResult;
import org.quaritix.task.NetTask;
import org.quaritix.task.NetTicket;
import org.quaritix.task.QueryTask;
import org.quaritix.task.UpdateTask;
import org.quaritix.worklet.WorkletContext;

/**
 * The admin client's worklets and frames against the started server, in real windows (Xvfb).
 */
public class AdminClientTest {
    private static ServerFixture server;
    private final WorkletContext context = WorkletContext.getInstance();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ServerFixture("60").start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void host() {
        // Removing the task path leaves a host string that ends with '/', so worklet class names
        // can be appended to it.
        context.publish("HOST", new Host(server.url.replace("netprevayle/task", "")));
    }

    @After
    public void closeWindows() throws Exception {
        // Windows are disposed on the event thread, where Swing expects them to be touched.
        onEdt(() -> {
            for (Window window : Window.getWindows())
                window.dispose();
        });
        // Taking each key empties it, so one test cannot see another test's ticket or user.
        for (String key : new String[] {"HOST", "TICKET", "USER"})
            context.take(key);
    }

    private interface Action {
        void run() throws Exception;
    }

    /**
     * Runs the action on the event thread and waits for it. An exception thrown there is stored
     * and rethrown unchanged on the test thread, instead of arriving wrapped by invokeAndWait.
     */
    private static void onEdt(Action action) throws Exception {
        Exception[] failure = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                action.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /**
     * Polls up to 200 times, 50 ms apart (about ten seconds), for a showing window of the type,
     * because frames open later on the event thread. When none appears it fails with the type's
     * name.
     */
    private static <T extends Window> T window(Class<T> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows())
                if (type.isInstance(window) && window.isShowing())
                    return type.cast(window);
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " showed");
    }

    /** The first component of the type, depth first, that matches. */
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        // Each child is tested before its own children are searched.
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child)))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, match);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static JButton button(Container root, String text) {
        return find(root, JButton.class, b -> text.equals(b.getText()));
    }

    private static JTable table(Container root, Class<?> model) {
        return find(root, JTable.class, t -> model.isInstance(t.getModel()));
    }

    /**
     * Assumes column 0 holds the id. Returns null when no row shows it.
     */
    private static Integer rowOf(JTable table, Integer id) {
        for (int row = 0; row < table.getRowCount(); row++)
            if (id.equals(table.getValueAt(row, 0)))
                return row;
        return null;
    }

    /**
     * Publishes a fresh login's ticket and user as LoginFrame2 would, so worklets can be started
     * directly.
     */
    private void loggedIn() throws Exception {
        NetResult login = login();
        context.publish("TICKET", login.getTicket());
        context.publish("USER", list(login).get(0));
    }

    private static User admin() throws Exception {
        // Reread on every call so the latest service and slate lists are seen.
        NetResult result = new QueryTask().submit(NetTask.REPOS_ACCOUNTS, "/list [ logname = 'admin' ]", ticket());
        return (User) list(result).get(0);
    }

    /** A work slate held by the admin, with one dispatched request of the admin service. */
    private static WorkSlate heldSlate(String name) throws Exception {
        // The request is inserted first so its id can go into the slate. The slate is inserted
        // next, and its id is added to the admin's list and saved, so the admin holds it.
        WorkRequest request = new WorkRequest();
        request.setDescr("fix the printer");
        request.setServiceId(admin().getServiceList().get(0));
        request.setStatus(WorkRequest.Status.DISPATCHED);
        WorkSlate slate = new WorkSlate(name);
        slate.getWorkRequestList().add((Integer) list(new InsertTask().submit(NetTask.REPOS_CLEARINGHOUSE, request, ticket())).get(0));
        // The insert reply's list carries the new id, which is set on the local slate for the
        // later row lookups.
        slate.setId((Integer) list(new InsertTask().submit(NetTask.REPOS_WORKSLATES, slate, ticket())).get(0));
        User admin = admin();
        admin.getWorkSlateList().add(slate.getId());
        // check makes a refused update fail the setup at once.
        new UpdateTask().submit(NetTask.REPOS_ACCOUNTS, admin, ticket()).check("update failed");
        return slate;
    }

    private ViewWorkSlatesDialog openDialogOn(WorkSlate slate) throws Exception {
        loggedIn();
        new AdminWorklet().go(context);
        AdminFrame4 frame = window(AdminFrame4.class);
        JTable slates = table(frame, WorkSlatesTableModel.class);
        // Selecting the slate's row makes the frame open the dialog on this slate.
        onEdt(() -> slates.setRowSelectionInterval(rowOf(slates, slate.getId()), rowOf(slates, slate.getId())));
        // the dialog is modal: its button is clicked later, not waited for
        EventQueue.invokeLater(() -> button(frame, "View work slates").doClick());
        return window(ViewWorkSlatesDialog.class);
    }

    @Test(timeout = 60000)
    public void loginKeepsTheTicketAndLaunchesProvisions() throws Exception {
        // LoginWorklet shows the login frame. The first attempt uses a wrong password.
        new LoginWorklet().go(context);
        LoginFrame2 frame = window(LoginFrame2.class);
        onEdt(() -> {
            find(frame, JTextField.class, f -> true).setText("admin");
            find(frame, JPasswordField.class, f -> true).setText("wrong");
            button(frame, "Login").doClick();
        });
        // A failed login shows the message, keeps the frame open and publishes no TICKET.
        assertNotNull(find(frame, JLabel.class, l -> "Login failed.".equals(l.getText())));
        assertTrue(frame.isShowing());
        assertNull(context.take("TICKET"));

        onEdt(() -> {
            find(frame, JPasswordField.class, f -> true).setText("admin");
            button(frame, "Login").doClick();
        });
        // Waiting for the provisions frame confirms the launch. TICKET and USER were published
        // before it.
        window(ProvisionsFrame2.class);
        assertNotNull(context.take("TICKET"));
        assertEquals("admin", ((User) context.take("USER")).getLogname());
    }

    @Test(timeout = 60000)
    public void provisionsLaunchTheAdminWorkletForTheAdminService() throws Exception {
        loggedIn();
        new ProvisionsWorklet().go(context);
        ProvisionsFrame2 frame = window(ProvisionsFrame2.class);
        // The admin's service button must lead to AdminFrame4, so its url path names a worklet
        // that opens it.
        onEdt(() -> button(frame, "admin").doClick());
        window(AdminFrame4.class);
        assertNotNull(AdminWorklet.getInstance());
    }

    @Test(timeout = 60000)
    public void theAdminTablesShowWhatTheServerHolds() throws Exception {
        WorkSlate slate = heldSlate("tables");
        loggedIn();
        new AdminWorklet().go(context);
        AdminFrame4 frame = window(AdminFrame4.class);
        JTable users = table(frame, UsersTableModel.class);
        // Row 0 of the users and services tables reads admin. Column 4 of the user row includes
        // the held slate's name.
        assertEquals("admin", users.getValueAt(0, 1));
        assertTrue(users.getValueAt(0, 4).toString().contains("tables"));
        assertEquals("admin", table(frame, ServicesTableModel.class).getValueAt(0, 1));
        JTable slates = table(frame, WorkSlatesTableModel.class);
        int row = rowOf(slates, slate.getId());
        assertEquals("tables", slates.getValueAt(row, 1));
        assertEquals(1, slates.getValueAt(row, 3));
        assertEquals(1, slates.getValueAt(row, 4));
    }

    @Test(timeout = 60000)
    public void theDialogShowsTheSlatesRequestsAndUsers() throws Exception {
        ViewWorkSlatesDialog dialog = openDialogOn(heldSlate("printers"));
        JTable requests = table(dialog, SingleWorkSlateTableModel.class);
        assertEquals(1, requests.getRowCount());
        // The single request row shows Dispatched, admin and the description. The dialog's first
        // text field shows admin.
        assertEquals("Dispatched", requests.getValueAt(0, 1));
        assertEquals("admin", requests.getValueAt(0, 2));
        assertEquals("fix the printer", requests.getValueAt(0, 3));
        assertEquals("admin", find(dialog, JTextField.class, f -> true).getText());
    }

    private static void clickDelete(ViewWorkSlatesDialog dialog) throws Exception {
        onEdt(() -> {
            // Clicks every JButton placed directly on the content pane that has an icon; the
            // delete button is recognised that way.
            for (Component button : dialog.getContentPane().getComponents())
                if (button instanceof JButton && ((JButton) button).getIcon() != null)
                    ((JButton) button).doClick();
        });
    }

    @Test(timeout = 60000)
    public void deleteDetachesTheSlateFromItsUsersAndDeletesIt() throws Exception {
        WorkSlate slate = heldSlate("doomed");
        ViewWorkSlatesDialog dialog = openDialogOn(slate);
        JComboBox<?> slates = find(dialog, JComboBox.class, c -> true);
        clickDelete(dialog);
        // The deleted slate disappears from the combo box, from the admin's slate list and from
        // the repository.
        for (int i = 0; i < slates.getItemCount(); i++)
            assertFalse("doomed".equals(slates.getItemAt(i).toString()));
        assertFalse(admin().getWorkSlateList().contains(slate.getId()));
        NetResult result = new QueryTask().submit(NetTask.REPOS_WORKSLATES, "/list [ id = " + slate.getId() + " ]", ticket());
        assertTrue(list(result).isEmpty());
    }

    @Test(timeout = 60000)
    public void aDeleteThatCannotBeSentPutsTheTicketBack() throws Exception {
        WorkSlate slate = new WorkSlate("unheld");
        slate.setId((Integer) list(new InsertTask().submit(NetTask.REPOS_WORKSLATES, slate, ticket())).get(0));
        ViewWorkSlatesDialog dialog = openDialogOn(slate);
        // Pointing tasks at a wrong path makes the delete fail to send. The url is restored in
        // finally so later tasks reach the server.
        NetTask.setUrlBase(server.url + "/nowhere");
        try {
            clickDelete(dialog);
        } finally {
            NetTask.setUrlBase(server.url);
        }
        // The TICKET put back in the context still works, and the slate is still stored.
        NetResult result = new QueryTask().submit(NetTask.REPOS_WORKSLATES, "/list [ id = " + slate.getId() + " ]", (NetTicket) context.take("TICKET"));
        assertEquals(1, list(result).size());
    }
}
