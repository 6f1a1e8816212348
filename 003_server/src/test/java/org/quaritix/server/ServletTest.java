/*
 * Checks the servlet's rules from the client side against one embedded server that is kept for the
 * class and restarted by some tests. Most tests go through the NetTask classes in
 * Java-serialization mode. The http helper sends raw query strings and bodies to reach the XML and
 * Gson methods, a broken body, and the status page. Each task call takes a new ticket from
 * ServerFixture.ticket(), since a ticket is refused once it has been used. Stored data persists
 * between tests and across restarts, which the restart tests depend on.
 */
package org.quaritix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.quaritix.server.ServerFixture.list;
import static org.quaritix.server.ServerFixture.login;
import static org.quaritix.server.ServerFixture.ticket;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quaritix.entry.NextId;
import org.quaritix.entry.Service;
import org.quaritix.entry.User;
import org.quaritix.entry.WorkSlate;
import org.quaritix.json.BigIntegerDeserializer;
import org.quaritix.json.BigIntegerSerializer;
import org.quaritix.json.WorkDateDeserializer;
import org.quaritix.json.WorkDateSerializer;
import org.quaritix.server.util.PersistentStorage;
import org.quaritix.task.DeleteTask;
import org.quaritix.task.ImportTask;
import org.quaritix.task.InsertTask;
import org.quaritix.task.LoginTask;
import org.quaritix.task.NetResult;
import org.quaritix.task.NetTask;
import org.quaritix.task.NetTicket;
import org.quaritix.task.QueryTask;
import org.quaritix.task.UpdateTask;
import org.quaritix.util.WorkDate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The servlet's rules as a client meets them: the status page, the repository operations' edge
 * cases, the tickets, the XML and Gson methods, and the boot state across a restart.
 */
public class ServletTest {
    /**
     * A second fixture started by a test repoints NetTask, so that test restarts this one
     * afterwards.
     */
    private static ServerFixture server;

    @BeforeClass
    public static void startServer() throws Exception {
        NetTask.enableJson(false);
        server = new ServerFixture("60").start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        NetTask.enableJson(true);
        server.stop();
    }

    /**
     * When a body is given, setDoOutput turns the request into a POST with an octet-stream body;
     * otherwise it is a GET. getInputStream throws for an error status, so a test that gets one
     * fails there.
     */
    private static byte[] http(String query, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url + query).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection.getInputStream().readAllBytes();
    }

    private static List<?> slates(String criteria) throws Exception {
        NetResult result = new QueryTask().submit(NetTask.REPOS_WORKSLATES, criteria, ticket());
        result.check("query failed");
        return list(result);
    }

    @Test
    public void getWithoutOpSaysTheServerIsUpAlsoAtJavawsDoubleSlash() throws Exception {
        // The same status page must answer both at the normal path and at a path with a doubled
        // slash before the context.
        for (String url : new String[] {server.url, server.url.replace("/netprevayle", "//netprevayle")})
            assertTrue(new String(new URL(url).openStream().readAllBytes()).contains("Server is up"));
    }

    @Test
    public void insertReplacesByIdAndFailsForAnUnknownId() throws Exception {
        NetResult result = new InsertTask().submit(NetTask.REPOS_WORKSLATES, new WorkSlate("before"), ticket());
        Integer id = (Integer) list(result).get(0);
        WorkSlate slate = new WorkSlate("after");
        slate.setId(id);
        // The ticket returned with the first reply is used for the second insert, since each reply
        // carries a new one.
        result = new InsertTask().submit(NetTask.REPOS_WORKSLATES, slate, result.getTicket());
        assertEquals(id, list(result).get(0));
        // The slate's toString is compared with its name to show the second insert replaced the
        // first.
        assertEquals("after", slates("/list [ id = " + id + " ]").get(0).toString());

        // 9999 is expected to match no stored slate, so insert, update and delete each answer -1
        // instead of an id.
        slate.setId(9999);
        assertEquals(-1, list(new InsertTask().submit(NetTask.REPOS_WORKSLATES, slate, ticket())).get(0));
        assertEquals(-1, list(new UpdateTask().submit(NetTask.REPOS_WORKSLATES, slate, ticket())).get(0));
        assertEquals(-1, list(new DeleteTask().submit(NetTask.REPOS_WORKSLATES, slate, ticket())).get(0));
    }

    @Test
    public void importedNextIdSetsTheCounter() throws Exception {
        // Importing NextId(700) sets the id counter, so the next insert receives exactly 700.
        new ImportTask().submit(NetTask.REPOS_WORKSLATES, new NextId(700), ticket()).check("import failed");
        NetResult result = new InsertTask().submit(NetTask.REPOS_WORKSLATES, new WorkSlate("counted"), ticket());
        assertEquals(700, list(result).get(0));
    }

    @Test
    public void aLognameWithAQuoteLogsInWithItsPasswordOnly() throws Exception {
        // A quote in the logname must not break the login lookup: the right password logs in and
        // returns a ticket, and a wrong one returns an empty list.
        new InsertTask().submit(NetTask.REPOS_ACCOUNTS, new User("o'hara", "tara"), ticket()).check("insert failed");
        NetResult result = new LoginTask().submit(new User("o'hara", "tara"));
        assertEquals("o'hara", ((User) list(result).get(0)).getLogname());
        assertNotNull(result.getTicket());
        assertTrue(list(new LoginTask().submit(new User("o'hara", "rhett"))).isEmpty());
    }

    @Test
    public void aBodyWithoutItsEntryIsRefusedAndLeavesTheTicketUnspent() throws Exception {
        NetTicket ticket = ticket();
        // The body holds only the ticket and no entry. The server refuses it, and the insert at
        // the end shows that the ticket was not spent.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(body)) {
            out.writeObject(ticket);
        }
        byte[] reply = http("?op=import&store=nl&repos=WorkSlates", body.toByteArray());
        // Because JSON mode is off, the reply is decoded with Java serialization.
        NetResult result = (NetResult) new ObjectInputStream(new ByteArrayInputStream(reply)).readObject();
        assertEquals(NetResult.Status.REMOTE_NOT_OK, result.getStatus());
        new InsertTask().submit(NetTask.REPOS_WORKSLATES, new WorkSlate("unspent"), ticket).check("insert failed");
    }

    @Test
    public void aTicketWorksOnceAndAnUnknownOneIsRefused() throws Exception {
        NetTicket ticket = ticket();
        NetResult result = new InsertTask().submit(NetTask.REPOS_WORKSLATES, new WorkSlate("once"), ticket);
        assertEquals(NetResult.Status.OK, result.getStatus());
        assertNotNull(result.getTicket());
        // The ticket that was just spent and the made-up ticket 42 both get an error starting with
        // "invalid ticket", and no slate named 'twice' is stored.
        for (NetTicket refused : new NetTicket[] {ticket, new NetTicket(42)}) {
            result = new InsertTask().submit(NetTask.REPOS_WORKSLATES, new WorkSlate("twice"), refused);
            assertEquals(NetResult.Status.REMOTE_NOT_OK, result.getStatus());
            assertTrue(result.getErrMessage(), result.getErrMessage().startsWith("invalid ticket"));
        }
        assertTrue(slates("/list [ name = 'twice' ]").isEmpty());
    }

    @Test
    public void anExpiredTicketIsRefused() throws Exception {
        // An expiry of "0" makes tickets expire at once. Starting this fixture repoints NetTask,
        // so ticket() logs in here, and the 5 ms sleep lets time pass beyond the expiry.
        ServerFixture expiring = new ServerFixture("0").start();
        try {
            NetTicket ticket = ticket();
            Thread.sleep(5);
            NetResult result = new QueryTask().submit(NetTask.REPOS_WORKSLATES, "/list", ticket);
            assertEquals(NetResult.Status.REMOTE_NOT_OK, result.getStatus());
        } finally {
            // Both fixtures share PersistentStorage's static store, which stop clears. Restarting
            // the main server loads its store again and points NetTask back at its url.
            expiring.stop();
            server.restart();
        }
    }

    /**
     * The objects are written in order into one XML stream. User and NetTicket are rebuilt through
     * constructors from the named properties. BigInteger has no no-argument constructor, so it
     * gets its own delegate.
     */
    private static byte[] xml(Object... objects) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XMLEncoder encoder = new XMLEncoder(bytes);
        encoder.setPersistenceDelegate(User.class, new DefaultPersistenceDelegate(new String[] {"logname", "password"}));
        encoder.setPersistenceDelegate(NetTicket.class, new DefaultPersistenceDelegate(new String[] {"number"}));
        encoder.setPersistenceDelegate(BigInteger.class, new PersistenceDelegate() {
            protected boolean mutatesTo(Object old, Object now) {
                return old.equals(now);
            }

            protected Expression instantiate(Object old, Encoder out) {
                // A BigInteger is written as a call to new BigInteger with its decimal string,
                // which reads back to an equal value.
                return new Expression(old, BigInteger.class, "new", new Object[] {old.toString()});
            }
        });
        for (Object object : objects)
            encoder.writeObject(object);
        encoder.close();
        return bytes.toByteArray();
    }

    private static NetResult xmlResult(byte[] reply) {
        // Only the first object in the reply is read.
        return (NetResult) new XMLDecoder(new ByteArrayInputStream(reply)).readObject();
    }

    @Test
    public void xmlRepliesCarryATicketThatWorksBack() throws Exception {
        NetResult login = xmlResult(http("?op=login&store=nl&repos=Accounts&method=xml", xml(new User("admin", "admin"))));
        assertEquals("admin", ((User) list(login).get(0)).getLogname());

        // The ticket goes first in the body and the entry after it.
        NetResult insert = xmlResult(http("?op=insert&store=nl&repos=WorkSlates&method=xml",
                xml(login.getTicket(), new WorkSlate("xml"))));
        assertEquals(NetResult.Status.OK, insert.getStatus());
        assertEquals(1, slates("/list [ name = 'xml' ]").size());

        new InsertTask().submit(NetTask.REPOS_ACCOUNTS, new User("scarlett", "tomorrow"), ticket()).check("insert failed");
        // The server runs in this JVM, so its console output is captured here. The check below is
        // that the query is logged with the logname but not the password, even though the reply
        // itself carries the password.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            NetResult query = xmlResult(http("?op=query&store=nl&repos=Accounts&method=xml&query="
                    + URLEncoder.encode("/list [ logname = 'scarlett' ]", "UTF-8"), xml(insert.getTicket())));
            assertEquals("tomorrow", ((User) list(query).get(0)).getPassword());
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString().contains("scarlett"));
        assertFalse(printed.toString().contains("tomorrow"));
    }

    @Test
    public void gsonRequestsAndRepliesRoundTrip() throws Exception {
        // Both a serializer and a deserializer are registered for WorkDate and BigInteger. A
        // request body is a JSON array, either [user] or [ticket, entry].
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(WorkDate.class, new WorkDateSerializer())
                .registerTypeAdapter(WorkDate.class, new WorkDateDeserializer())
                .registerTypeAdapter(BigInteger.class, new BigIntegerSerializer())
                .registerTypeAdapter(BigInteger.class, new BigIntegerDeserializer()).create();
        String reply = new String(http("?op=login&store=nl&repos=Accounts&method=gson",
                gson.toJson(Arrays.asList(new User("admin", "admin"))).getBytes()));
        NetResult login = gson.fromJson(reply, NetResult.class);

        reply = new String(http("?op=insert&store=nl&repos=WorkSlates&method=gson",
                gson.toJson(Arrays.asList(login.getTicket(), new WorkSlate("gson"))).getBytes()));
        assertEquals(NetResult.Status.OK, gson.fromJson(reply, NetResult.class).getStatus());
        assertEquals(1, slates("/list [ name = 'gson' ]").size());
    }

    /**
     * Expects exactly one service, the AdminWorklet, with the admin's service list holding only
     * its id. Running this again after a restart shows that boot does not add a second one.
     */
    private static void assertAdminHoldsTheOneAdminService() throws Exception {
        NetResult login = login();
        User admin = (User) list(login).get(0);
        // The criterion id >= 0 is used to list every service.
        NetResult result = new QueryTask().submit(NetTask.REPOS_SERVICES, "/list [ id >= 0 ]", login.getTicket());
        assertEquals(1, list(result).size());
        Service service = (Service) list(result).get(0);
        assertEquals("org.quaritix.plugin.worklet.AdminWorklet", service.getUrlPath());
        assertEquals(Arrays.asList(service.getId()), admin.getServiceList());
    }

    @Test
    public void aStoreConfigThatFailedToLoadIsLoadedAgainAtBoot() throws Exception {
        server.stop();
        // While the server is stopped, getInstance with a missing config path returns null. The
        // start and login that follow show that the server still loads its own config at boot.
        assertNull(PersistentStorage.getInstance("missing/netprevayle.properties"));
        server.start();
        assertEquals("admin", ((User) list(login()).get(0)).getLogname());
    }

    @Test
    public void bootGivesTheAdminItsServiceOnceAcrossRestarts() throws Exception {
        assertAdminHoldsTheOneAdminService();
        new InsertTask().submit(NetTask.REPOS_WORKSLATES, new WorkSlate("kept"), ticket()).check("insert failed");
        server.restart();
        assertAdminHoldsTheOneAdminService();
        // The slate stored before the restart is still there afterwards.
        assertEquals(1, slates("/list [ name = 'kept' ]").size());
    }
}
