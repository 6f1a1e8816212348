/*
 * Runs every client task against one shared server, once with NetTask in JSON mode and once in
 * Java mode. The server starts once for the class and is stopped after both runs. NetTask's mode
 * is a static switch, so it is set before each test and reset to JSON before the server stops. The
 * insert and fetch helpers give most tests a round trip through the store. Entry names and
 * imported ids include the mode, so entries from the two runs never share a name or an id.
 */
package org.quaritix.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.quaritix.server.ServerFixture.list;
import static org.quaritix.server.ServerFixture.login;
import static org.quaritix.server.ServerFixture.ticket;

import java.util.Arrays;
import java.util.Collection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.quaritix.entry.User;
import org.quaritix.entry.WorkSlate;
import org.quaritix.server.ServerFixture;

/**
 * Each client task against the started server, in JSON mode (the default) and in Java mode.
 */
@RunWith(Parameterized.class)
public class TasksTest {
    /**
     * Static so both parameter runs and all tests use one server, whose stored entries carry over
     * from test to test.
     */
    private static ServerFixture server;

    /**
     * Two rows, so every test runs twice: first with json true, then with json false.
     */
    @Parameterized.Parameters(name = "json={0}")
    public static Collection<Object[]> modes() {
        return Arrays.asList(new Object[][] {{true}, {false}});
    }

    @Parameterized.Parameter
    public boolean json;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once, before the first test of the first run.
        server = new ServerFixture("60").start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The last run leaves the static switch false, so it is set back to the JSON default
        // before shutdown.
        NetTask.enableJson(true);
        server.stop();
    }

    @Before
    public void mode() {
        // Set before every test, so each request in the test uses this run's mode.
        NetTask.enableJson(json);
    }

    /**
     * The result's first list element is the id the server gave the new entry.
     */
    private Integer insert(WorkSlate slate, NetTicket ticket) throws Exception {
        NetResult result = new InsertTask().submit(NetTask.REPOS_WORKSLATES, slate, ticket);
        result.check("insert failed");
        return (Integer) list(result).get(0);
    }

    private WorkSlate fetch(Integer id) throws Exception {
        // For id 42 the query reads "/list [ id = 42 ]", sent with a fresh ticket from the
        // fixture.
        NetResult result = new QueryTask().submit(NetTask.REPOS_WORKSLATES, "/list [ id = " + id + " ]", ticket());
        result.check("query failed");
        // Returns null when nothing matches, which the delete test relies on.
        return list(result).isEmpty() ? null : (WorkSlate) list(result).get(0);
    }

    @Test
    public void loginGivesTheMaskedUserAndATicket() throws Exception {
        NetResult result = login();
        User user = (User) list(result).get(0);
        assertEquals("admin", user.getLogname());
        // The returned user carries this masked value in place of a clear password.
        assertEquals("deadbeef", user.getPassword());
        assertEquals(User.Type.ADMIN, user.getType());
        assertNotNull(result.getTicket());

        result = new LoginTask().submit(new User("admin", "wrong"));
        // A wrong password is not an error status: the status is OK, but no user and no ticket
        // come back.
        assertEquals(NetResult.Status.OK, result.getStatus());
        assertTrue(list(result).isEmpty());
        assertNull(result.getTicket());
    }

    @Test
    public void insertAndQueryFindTheEntryById() throws Exception {
        WorkSlate slate = new WorkSlate("insert " + json);
        slate.setDescription("first floor");
        Integer id = insert(slate, ticket());
        WorkSlate back = fetch(id);
        assertEquals("insert " + json, back.getName());
        assertEquals("first floor", back.getDescription());
        assertEquals(id, back.getId());
    }

    @Test
    public void aQueryFindsANameWithAccentsAndAmpersands() throws Exception {
        Integer id = insert(new WorkSlate("Café & R+D " + json), ticket());
        // The accent, ampersand and plus must pass through the request unchanged in both modes,
        // quoted inside the query.
        NetResult result = new QueryTask().submit(NetTask.REPOS_WORKSLATES, "/list [ name = 'Café & R+D " + json + "' ]", ticket());
        result.check("query failed");
        assertEquals(1, list(result).size());
        assertEquals("Café & R+D " + json, fetch(id).getName());
    }

    @Test
    public void updateReplacesTheStoredEntry() throws Exception {
        Integer id = insert(new WorkSlate("update " + json), ticket());
        WorkSlate slate = fetch(id);
        // The whole fetched entry is sent back with one work request added, so the update replaces
        // the stored entry as a whole.
        slate.getWorkRequestList().add(7);
        NetResult result = new UpdateTask().submit(NetTask.REPOS_WORKSLATES, slate, ticket());
        result.check("update failed");
        assertEquals(id, list(result).get(0));
        assertEquals(Arrays.asList(7), fetch(id).getWorkRequestList());
    }

    @Test
    public void deleteRemovesTheEntry() throws Exception {
        Integer id = insert(new WorkSlate("delete " + json), ticket());
        // Delete takes the stored entry itself, not just its id.
        NetResult result = new DeleteTask().submit(NetTask.REPOS_WORKSLATES, fetch(id), ticket());
        result.check("delete failed");
        assertEquals(id, list(result).get(0));
        assertNull(fetch(id));
    }

    @Test
    public void importKeepsTheEntrysOwnId() throws Exception {
        WorkSlate slate = new WorkSlate("import " + json);
        // A different id for each mode keeps the two runs from importing the same id.
        slate.setId(json ? 5000 : 6000);
        NetResult result = new ImportTask().submit(NetTask.REPOS_WORKSLATES, slate, ticket());
        result.check("import failed");
        assertEquals(slate.getId(), list(result).get(0));
        assertEquals("import " + json, fetch(slate.getId()).getName());
    }

    @Test
    public void logoutStampsTheUserAndEndsTheTicketChain() throws Exception {
        NetResult login = login();
        User user = (User) list(login).get(0);
        // Logout spends the login ticket and returns no new one.
        NetResult result = new LogoutTask().submit(user, login.getTicket());
        result.check("logout failed");
        assertNull(result.getTicket());
        assertNotNull(((User) list(result).get(0)).getStamp());
        // the ticket was spent by the logout
        assertEquals(NetResult.Status.REMOTE_NOT_OK,
                new QueryTask().submit(NetTask.REPOS_WORKSLATES, "/list", login.getTicket()).getStatus());
    }
}
