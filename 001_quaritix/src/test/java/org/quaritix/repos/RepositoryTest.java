/*
 * Exercises the in-memory Repository through an empty anonymous subclass holding WorkSlates. It
 * covers numbering on insert, replace by id, update and delete matched by id, the ring of recycled
 * earlier versions, and restore-time inserts that keep their ids. Each test gets a fresh
 * repository and one fixed timestamp, now.
 */
package org.quaritix.repos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.quaritix.entry.NextId;
import org.quaritix.entry.WorkSlate;
import org.quaritix.util.WorkDate;

public class RepositoryTest {
    /**
     * JUnit creates a new test instance for each method, so every test starts with an empty
     * repository whose first id is 0.
     */
    private final Repository<WorkSlate> repos = new Repository<WorkSlate>("Test") {};
    private final WorkDate now = new WorkDate(System.currentTimeMillis());

    /**
     * Builds a slate with a chosen id, the way a client sends back an entry it already holds.
     */
    private WorkSlate slate(String name, Integer id) {
        WorkSlate slate = new WorkSlate(name);
        slate.setId(id);
        return slate;
    }

    @Test
    public void insertNumbersNewEntriesAndReplacesByIdOrFails() {
        WorkSlate first = new WorkSlate("first");
        assertEquals(Repository.Status.OK, repos.insert(first, now));
        assertEquals(Repository.Status.OK, repos.insert(new WorkSlate("second"), now));
        // Ids come from a counter starting at 0: first gets 0, second gets 1, and nextId is left
        // at 2.
        assertEquals(Integer.valueOf(0), first.getId());
        assertEquals(Integer.valueOf(2), repos.getNextId());

        WorkSlate replacement = slate("first again", 0);
        // Inserting with an existing id, 0, replaces that entry in place and stamps its update
        // date; the size stays 2.
        assertEquals(Repository.Status.OK, repos.insert(replacement, now));
        assertSame(replacement, repos.getList().get(0));
        assertEquals(now, replacement.getUpdateDate());
        assertEquals(2, repos.getSize());

        // An id the repository never issued, 7, is refused and nothing is added.
        assertEquals(Repository.Status.FAILED, repos.insert(slate("nobody", 7), now));
        assertEquals(2, repos.getSize());
    }

    @Test
    public void updateAndDeleteMatchById() {
        repos.insert(new WorkSlate("kept"), now);
        assertEquals(Repository.Status.OK, repos.update(slate("changed", 0), now));
        assertEquals("changed", repos.getList().get(0).getName());
        assertEquals(Repository.Status.FAILED, repos.update(slate("nobody", 5), now));

        // A slate that was never inserted matches no stored id, so delete fails.
        assertEquals(Repository.Status.FAILED, repos.delete(new WorkSlate("unsaved"), now));
        assertEquals(Repository.Status.OK, repos.delete(slate("any name", 0), now));
        assertTrue(repos.getList().isEmpty());
    }

    @Test
    public void theRecycleRingKeepsCopiesAndWrapsAfterMaxRecycle() {
        repos.insert(new WorkSlate("v"), now);
        // Makes MAX_RECYCLE + 1 updates. Each one recycles a copy of the version it replaces.
        for (int i = 0; i <= Repository.MAX_RECYCLE; i++)
            repos.update(slate("v" + i, 0), now);
        assertEquals(Repository.MAX_RECYCLE, repos.getRecyclables().size());
        // the eleventh recycled version, v9, went into slot 0
        assertEquals("v9", ((WorkSlate) repos.getRecyclables().get(0)).getName());
        // Once every slot is filled, the index wraps to 0. The next copy overwrites the oldest
        // slot and the index moves on to 1.
        assertEquals(1, repos.getRecycleIndex());
        // The ring holds copies, not the live entry.
        assertNotSame(repos.getList().get(0), repos.getRecyclables().get(0));
    }

    @Test
    public void restoringKeepsIdsAndNextIdSetsTheCounter() {
        // The insert without a timestamp restores the entry with its given id, 40. Inserting a
        // NextId sets the counter to 41 and is not stored as an entry, so the size is 1.
        repos.insert(slate("restored", 40));
        repos.insert(new NextId(41));
        assertEquals(1, repos.getSize());
        WorkSlate fresh = new WorkSlate("fresh");
        // A numbered insert after the restore continues from the restored counter.
        repos.insert(fresh, now);
        assertEquals(Integer.valueOf(41), fresh.getId());
    }
}
