/*
 * Tests the server's scheduled jobs against one embedded server that is started once for the class
 * and kept across tests, so stored entries outlive each test. Each test stores entries over the
 * network with insert or update tasks and then looks at what the servlet did. It does this through
 * the cron4j Scheduler, which it reads from the servlet by reflection, and through query results.
 * To make an event fire, fire launches the event's registered cron4j task directly and waits for
 * it, so no test waits for the cron time. The sweep is reached either by restarting the server or
 * by calling SweepTransaction.executeOn with a chosen execution time.
 */
package org.quaritix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.quaritix.server.ServerFixture.list;
import static org.quaritix.server.ServerFixture.ticket;

import it.sauronsoftware.cron4j.Scheduler;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quaritix.entry.Entry;
import org.quaritix.entry.WorkRequest;
import org.quaritix.entry.WorkSlate;
import org.quaritix.entry.event.Daily;
import org.quaritix.entry.event.Once;
import org.quaritix.entry.event.Recurring;
import org.quaritix.server.store.trans.SweepTransaction;
import org.quaritix.server.threads.Snapshotter;
import org.quaritix.task.ImportTask;
import org.quaritix.task.InsertTask;
import org.quaritix.task.NetResult;
import org.quaritix.task.NetTask;
import org.quaritix.task.QueryTask;
import org.quaritix.task.UpdateTask;
import org.quaritix.util.WorkDate;
import org.prevayler.Prevayler;

/**
 * The server's scheduled jobs as the servlet joins them: the futures trigger with its scheduler,
 * the recurring and one-time tasks as cron4j launches them, the sweep and the snapshot.
 */
public class ScheduleTest {
    /**
     * DAY is a long, so n * DAY in days is computed in long arithmetic: days(-3) is now minus
     * 259,200,000 ms.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Some tests call restart on this same fixture, so the static reference stays valid for later
     * tests.
     */
    private static ServerFixture server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Switches NetTask out of JSON mode for every task this class submits; stopServer switches
        // it back on for classes run afterwards.
        NetTask.enableJson(false);
        // "60" is the ticket-expiry init-param that ServerFixture writes into the override
        // descriptor.
        server = new ServerFixture("60").start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        NetTask.enableJson(true);
        server.stop();
    }

    /**
     * Now plus n whole days; a negative n gives a past date, for example days(-1) is yesterday at
     * the current time of day.
     */
    private static WorkDate days(int n) {
        return new WorkDate(System.currentTimeMillis() + n * DAY);
    }

    /**
     * Each call takes a fresh ticket from a new login, because a ticket works only once. The new
     * entry's id is the first element of the result list.
     */
    private static Integer store(String repos, Entry entry, boolean update) throws Exception {
        NetResult result = (update ? new UpdateTask() : new InsertTask()).submit(repos, entry, ticket());
        result.check("store failed");
        return (Integer) list(result).get(0);
    }

    /**
     * Looks the entry up by id and returns the first hit. An id with no match gives an empty list,
     * and get(0) then throws IndexOutOfBoundsException.
     */
    private static Entry fetch(String repos, Integer id) throws Exception {
        NetResult result = new QueryTask().submit(repos, "/list [ id = " + id + " ]", ticket());
        result.check("query failed");
        return (Entry) list(result).get(0);
    }

    /**
     * Returns the clearinghouse requests whose futureId is the given event id, which are the
     * requests that event has fired.
     */
    private static List<?> requests(Integer futureId) throws Exception {
        NetResult result = new QueryTask().submit(NetTask.REPOS_CLEARINGHOUSE, "/list [ futureId = " + futureId + " ]", ticket());
        result.check("query failed");
        return list(result);
    }

    /**
     * Read again on every call, because restart creates a new servlet with its own scheduler.
     */
    private static Scheduler scheduler() throws Exception {
        return (Scheduler) server.servlet("scheduler");
    }

    /** An enabled event open from yesterday to tomorrow, whose template asks for the given status. */
    private static Recurring event(Recurring event, Integer slateId, WorkRequest.Status status) {
        WorkRequest template = new WorkRequest();
        template.setDescr("water the plants");
        template.setStatus(status);
        event.setTemplate(template);
        event.setWorkSlateId(slateId);
        // A window from yesterday to tomorrow holds the current time; tests that need another
        // window overwrite starts and ends after this call.
        event.setStarts(days(-1));
        event.setEnds(days(1));
        return event;
    }

    private static Recurring fire(Integer eventId) throws Exception {
        Recurring event = (Recurring) fetch(NetTask.REPOS_FUTURES, eventId);
        // launch returns a TaskExecutor, and join waits until the task has finished, so the
        // refetch below sees lastFired, enabled and scheduleId as the run left them.
        scheduler().launch(scheduler().getTask(event.getScheduleId())).join();
        return (Recurring) fetch(NetTask.REPOS_FUTURES, eventId);
    }

    @Test
    public void theTriggerSchedulesReschedulesAndDeschedules() throws Exception {
        // A slate id of -1 means no slate. A Daily event is stored under the cron pattern "1 5 * *
        // *", which is 05:01 every day.
        Integer id = store(NetTask.REPOS_FUTURES, event(new Daily(days(-1), days(1)), -1, WorkRequest.Status.OPEN), false);
        Recurring event = (Recurring) fetch(NetTask.REPOS_FUTURES, id);
        String scheduleId = event.getScheduleId();
        assertEquals("1 5 * * *", scheduler().getSchedulingPattern(scheduleId).toString());

        // Updating the pattern keeps the same scheduleId and only changes its pattern in the
        // scheduler.
        event.setPattern("7 7 * * *");
        store(NetTask.REPOS_FUTURES, event, true);
        assertEquals("7 7 * * *", scheduler().getSchedulingPattern(scheduleId).toString());

        // Disabling the event removes its cron4j task and clears scheduleId on the stored copy.
        event.setEnabled(false);
        store(NetTask.REPOS_FUTURES, event, true);
        assertNull(scheduler().getTask(scheduleId));
        assertNull(((Recurring) fetch(NetTask.REPOS_FUTURES, id)).getScheduleId());
    }

    @Test
    public void aRecurringEventFiresOntoItsSlateWithTheTemplateStatus() throws Exception {
        Integer slateId = store(NetTask.REPOS_WORKSLATES, new WorkSlate("garden"), false);
        // With a real slate the fired request keeps the template's DISPATCHED status, gets a
        // comment naming the slate, and becomes the slate's only listed request.
        Integer id = store(NetTask.REPOS_FUTURES, event(new Daily(days(-1), days(1)), slateId, WorkRequest.Status.DISPATCHED), false);

        Recurring event = fire(id);
        assertNotNull(event.getLastFired());
        List<?> requests = requests(id);
        assertEquals(1, requests.size());
        WorkRequest request = (WorkRequest) requests.get(0);
        assertEquals(WorkRequest.Status.DISPATCHED, request.getStatus());
        assertEquals("water the plants", request.getDescr());
        assertTrue(request.getComments().get(0).getText().contains("Added to work slate 'garden'"));
        assertEquals(Arrays.asList(request.getId()), ((WorkSlate) fetch(NetTask.REPOS_WORKSLATES, slateId)).getWorkRequestList());
    }

    @Test
    public void anEventWithoutASlateFiresAnOpenRequest() throws Exception {
        // The template asks for DISPATCHED, but with no slate (-1) the fired request comes back
        // OPEN.
        Integer id = store(NetTask.REPOS_FUTURES, event(new Daily(days(-1), days(1)), -1, WorkRequest.Status.DISPATCHED), false);
        fire(id);
        WorkRequest request = (WorkRequest) requests(id).get(0);
        assertEquals(WorkRequest.Status.OPEN, request.getStatus());
    }

    @Test
    public void anEventOutsideItsWindowDoesNotFire() throws Exception {
        Recurring later = event(new Daily(days(-1), days(1)), -1, WorkRequest.Status.OPEN);
        // The window now lies in the future. Launching the task directly shows that the run itself
        // checks the window: lastFired stays null and no request is made.
        later.setStarts(days(2));
        later.setEnds(days(3));
        Integer id = store(NetTask.REPOS_FUTURES, later, false);
        assertNull(fire(id).getLastFired());
        assertTrue(requests(id).isEmpty());
    }

    @Test
    public void aOneTimeEventFiresOnceAndIsDisabled() throws Exception {
        Integer id = store(NetTask.REPOS_FUTURES, event(new Once(days(0)), -1, WorkRequest.Status.OPEN), false);
        // The scheduleId is read before firing because the firing clears it; the old id is then
        // used to check that the scheduler task is gone.
        String scheduleId = ((Recurring) fetch(NetTask.REPOS_FUTURES, id)).getScheduleId();
        Recurring event = fire(id);
        assertFalse(event.isEnabled());
        assertNull(event.getScheduleId());
        assertNull(scheduler().getTask(scheduleId));
        assertEquals(1, requests(id).size());
    }

    /** A dispatched request last updated three days ago, imported with its own id. */
    private static void importStale(Integer id) throws Exception {
        WorkRequest stale = new WorkRequest();
        stale.setStatus(WorkRequest.Status.DISPATCHED);
        stale.setId(id);
        // ImportTask keeps the given id and update date, so the request is already three days old
        // when the sweep sees it.
        stale.setUpdateDate(days(-3));
        new ImportTask().submit(NetTask.REPOS_CLEARINGHOUSE, stale, ticket()).check("import failed");
    }

    @Test
    public void theSweepClosesStaleDispatchedRequestsOnSlates() throws Exception {
        // The ids 900 and 950 differ between the two sweep tests because stored entries persist
        // from one test to the next.
        importStale(900);
        WorkRequest recent = new WorkRequest();
        recent.setStatus(WorkRequest.Status.DISPATCHED);
        // This request is stored through InsertTask without an update date of its own, and the
        // test expects it to remain DISPATCHED after the sweep.
        Integer recentId = store(NetTask.REPOS_CLEARINGHOUSE, recent, false);
        WorkSlate slate = new WorkSlate("sweep");
        slate.getWorkRequestList().addAll(Arrays.asList(900, recentId));
        Integer slateId = store(NetTask.REPOS_WORKSLATES, slate, false);

        // No sweep is called here; the test relies on the restart to run it.
        server.restart();

        WorkRequest swept = (WorkRequest) fetch(NetTask.REPOS_CLEARINGHOUSE, 900);
        assertEquals(WorkRequest.Status.CLOSED, swept.getStatus());
        assertTrue(swept.getComments().get(0).getText().startsWith("Swept from work slate 'sweep'"));
        assertEquals(WorkRequest.Status.DISPATCHED, ((WorkRequest) fetch(NetTask.REPOS_CLEARINGHOUSE, recentId)).getStatus());
        // The swept request leaves the slate's list and the recent one stays.
        assertEquals(Arrays.asList(recentId), ((WorkSlate) fetch(NetTask.REPOS_WORKSLATES, slateId)).getWorkRequestList());
    }

    @Test
    public void theSweepCountsTheAgeFromItsExecutionTime() throws Exception {
        importStale(950);
        WorkSlate slate = new WorkSlate("replayed");
        slate.getWorkRequestList().add(950);
        store(NetTask.REPOS_WORKSLATES, slate, false);
        // The prevalent system is taken straight from Prevayler, so executeOn applies the
        // transaction to it in memory with an execution time the test picks.
        Object system = ((Prevayler) server.servlet("prevayler")).prevalentSystem();

        // as a replay of a sweep from two days ago: the request was one day old then
        new SweepTransaction().executeOn(system, days(-2));
        assertEquals(WorkRequest.Status.DISPATCHED, ((WorkRequest) fetch(NetTask.REPOS_CLEARINGHOUSE, 950)).getStatus());

        // At this execution time the request is two and a half days old, so it is closed. Its
        // update date becomes this execution time, not the wall clock.
        WorkDate halfADayAgo = new WorkDate(System.currentTimeMillis() - DAY / 2);
        new SweepTransaction().executeOn(system, halfADayAgo);
        WorkRequest swept = (WorkRequest) fetch(NetTask.REPOS_CLEARINGHOUSE, 950);
        assertEquals(WorkRequest.Status.CLOSED, swept.getStatus());
        assertEquals(halfADayAgo.getTime(), swept.getUpdateDate().getTime());
    }

    @Test
    public void aRestartAfterASnapshotRecoversAndReschedules() throws Exception {
        Integer current = store(NetTask.REPOS_FUTURES, event(new Daily(days(-1), days(1)), -1, WorkRequest.Status.OPEN), false);
        Recurring ended = event(new Daily(days(-1), days(1)), -1, WorkRequest.Status.OPEN);
        ended.setStarts(days(-3));
        ended.setEnds(days(-2));
        Integer expired = store(NetTask.REPOS_FUTURES, ended, false);
        // root/nl is the store folder that ServerFixture wrote into system.name.
        File store = server.root.resolve("nl").toFile();
        // The snapshot files are counted first, so the check below still holds if earlier tests
        // already wrote snapshots.
        int snapshots = store.list((dir, name) -> name.endsWith(".snapshot")).length;
        // run is called on this thread, so the snapshot file exists before the count below.
        new Snapshotter((Prevayler) server.servlet("prevayler")).run();
        assertTrue(store.list((dir, name) -> name.endsWith(".snapshot")).length > snapshots);

        // After recovery the event whose window holds now has a scheduler task again. The one
        // whose window ended two days ago is disabled and has no scheduleId.
        server.restart();

        Recurring event = (Recurring) fetch(NetTask.REPOS_FUTURES, current);
        assertNotNull(scheduler().getTask(event.getScheduleId()));
        event = (Recurring) fetch(NetTask.REPOS_FUTURES, expired);
        assertFalse(event.isEnabled());
        assertNull(event.getScheduleId());
    }
}
