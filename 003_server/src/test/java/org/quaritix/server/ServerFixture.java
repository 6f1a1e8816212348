/*
 * Starts the project's webapp in an embedded Jetty for tests. The constructor builds a temporary
 * root folder holding copies of two conf files, a properties file whose system.name points into
 * that root, and an override descriptor that sets the task servlet's root-dir and ticket-expiry.
 * start binds to a port the OS picks and points NetTask's shared URL base at it. stop shuts Jetty
 * down and clears PersistentStorage's static store field, so the next start loads the store again
 * from disk. The static helpers log in as admin on every call, so each ticket they hand out is
 * fresh.
 */
package org.quaritix.server;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.quaritix.entry.User;
import org.quaritix.server.util.PersistentStorage;
import org.quaritix.task.LoginTask;
import org.quaritix.task.NetResult;
import org.quaritix.task.NetTask;
import org.quaritix.task.NetTicket;

/**
 * Runs the shipped webapp (web.xml, jetty-web.xml and conf/) in an embedded Jetty on a free port,
 * with its root-dir and Prevayler folder in a temporary folder, and points NetTask at it.
 */
public class ServerFixture {
    /**
     * This field is public so tests can find the store folder root/nl.
     */
    public final Path root;
    private final String ticketExpiry;
    private Server server;
    private WebAppContext context;
    /**
     * The url is set again by every start, because each start binds a new free port.
     */
    public String url;

    public ServerFixture(String ticketExpiry) throws IOException {
        this.root = Files.createTempDirectory("netprevayle");
        this.ticketExpiry = ticketExpiry;
        // The relative paths "conf" and, in start, "src/main/webapp" resolve against the working
        // directory, so the tests must run from the module folder.
        for (String name : new String[] {"log4j.properties", "triggers.txt"})
            Files.copy(new File("conf", name).toPath(), root.resolve(name));
        String config = new String(Files.readAllBytes(new File("conf/netprevayle.properties").toPath()));
        // The Prevayler folder is moved to root/nl. If the shipped line is not written exactly as
        // system.name=nl, replace changes nothing.
        config = config.replace("system.name=nl", "system.name=" + root.resolve("nl"));
        Files.write(root.resolve("netprevayle.properties"), config.getBytes());
        // The root-dir value is the root path followed by "/", so it ends with a separator.
        Files.write(root.resolve("override-web.xml"), ("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">"
                + "<servlet><servlet-name>task</servlet-name>"
                + "<init-param><param-name>root-dir</param-name><param-value>" + root + "/</param-value></init-param>"
                + "<init-param><param-name>ticket-expiry</param-name><param-value>" + ticketExpiry + "</param-value></init-param>"
                + "</servlet></web-app>").getBytes());
    }

    public ServerFixture start() throws Exception {
        // Port 0 lets the OS choose a free port; the port actually bound is read from the
        // connector after start.
        server = new Server(0);
        context = new WebAppContext("src/main/webapp", "/netprevayle");
        context.setOverrideDescriptor(root.resolve("override-web.xml").toString());
        server.setHandler(context);
        server.start();
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        url = "http://localhost:" + port + "/netprevayle/task";
        // setUrlBase is static and shared by every NetTask, so starting a second fixture redirects
        // all tasks to that fixture until another start.
        NetTask.setUrlBase(url);
        return this;
    }

    /** Stops the server and forgets the store singleton, as a new server process would. */
    public void stop() throws Exception {
        server.stop();
        // The static field store is set to null so the next start cannot reuse this run's
        // instance.
        Field store = PersistentStorage.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
    }

    public ServerFixture restart() throws Exception {
        stop();
        return start();
    }

    /** A private field of the running servlet: its prevayler or its scheduler. */
    public Object servlet(String field) throws Exception {
        javax.servlet.Servlet servlet = context.getServletHandler().getServlet("task").getServlet();
        // Jetty may wrap the servlet; the wrappers are peeled off so the field can be read from
        // the project's own Servlet class.
        while (servlet instanceof ServletHolder.Wrapper)
            servlet = ((ServletHolder.Wrapper) servlet).getWrapped();
        Field f = Servlet.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(servlet);
    }

    /** Logs the configured admin in through the current NetTask mode. */
    public static NetResult login() throws Exception {
        NetResult result = new LoginTask().submit(new User("admin", "admin"));
        result.check("login failed");
        return result;
    }

    /**
     * Every call logs in again, because a ticket can be spent only once.
     */
    public static NetTicket ticket() throws Exception {
        return login().getTicket();
    }

    /**
     * The cast assumes the result is an ArrayList.
     */
    public static ArrayList<?> list(NetResult result) {
        return (ArrayList<?>) result.getResult();
    }
}
