package org.quaritix.example;

import java.util.ArrayList;

import org.quaritix.entry.User;
import org.quaritix.entry.WorkSlate;
import org.quaritix.task.DeleteTask;
import org.quaritix.task.ImportTask;
import org.quaritix.task.InsertTask;
import org.quaritix.task.LoginTask;
import org.quaritix.task.LogoutTask;
import org.quaritix.task.NetResult;
import org.quaritix.task.NetTask;
import org.quaritix.task.NetTicket;
import org.quaritix.task.QueryTask;
import org.quaritix.task.UpdateTask;

/**
 * The library's example: against a started server it logs in as the configured admin, inserts a
 * work slate, queries it back, updates it, imports a work slate with its own id, deletes that one
 * and logs out, once in JSON mode and once in Java mode.
 * 
 * Usage: Example [task url], by default http://localhost:8080/netprevayle/task
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		if (args.length > 0)
			NetTask.setUrlBase(args[0]);
		run("JSON", true);
		run("Java", false);
	}

	private static void run(String mode, boolean json) throws Exception
	{
		System.out.println("== " + mode + " mode");
		NetTask.enableJson(json);

		// The login reply's list holds the logged-in user.
		NetResult result = show("login", new LoginTask().submit(new User("admin", "admin")));
		User admin = (User) list(result).get(0);

		WorkSlate slate = new WorkSlate("example " + mode);
		// Every step passes the ticket from the previous reply, not the one from the login.
		result = show("insert", new InsertTask().submit(NetTask.REPOS_WORKSLATES, slate, result.getTicket()));
		// An insert answers with a list holding the new id.
		Integer id = (Integer) list(result).get(0);

		result = show("query", new QueryTask().submit(NetTask.REPOS_WORKSLATES, "/list [ id = " + id + " ]",
				result.getTicket()));
		slate = (WorkSlate) list(result).get(0);

		slate.setDescription("updated by the example");
		result = show("update", new UpdateTask().submit(NetTask.REPOS_WORKSLATES, slate, result.getTicket()));

		WorkSlate imported = new WorkSlate("imported " + mode);
		// Offsets the id so it cannot equal the inserted slate's; id 3 gives 10003.
		imported.setId(10000 + id);
		result = show("import", new ImportTask().submit(NetTask.REPOS_WORKSLATES, imported, result.getTicket()));

		// Only the imported slate is deleted; the inserted one stays on the server.
		result = show("delete", new DeleteTask().submit(NetTask.REPOS_WORKSLATES, imported, result.getTicket()));

		NetTicket ticket = result.getTicket();
		show("logout", new LogoutTask().submit(admin, ticket));
	}

	private static NetResult show(String step, NetResult result)
	{
		// check throws before the step is printed, so the output stops at the first failed step.
		result.check(step + " failed");
		System.out.println(step + ": " + result.getStatus() + " " + result.getResult());
		return result;
	}

	private static ArrayList<?> list(NetResult result)
	{
		return (ArrayList<?>) result.getResult();
	}
}
