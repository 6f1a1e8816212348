/*
 * Tests the shared WorkletContext singleton. take returns a value once and removes it. launch
 * instantiates the worklet class named after the url's last slash and runs it with the context.
 */
package org.quaritix.worklet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class WorkletContextTest {
    /**
     * This field is static because launch builds its own Probe through reflection; the test can
     * only see that instance's work here.
     */
    static WorkletContext launchedWith;

    public static class Probe implements Worklet {
        public void go(WorkletContext context) {
            launchedWith = context;
        }
    }

    @Test
    public void takeRemovesWhatItReturns() {
        WorkletContext context = WorkletContext.getInstance();
        context.publish("TICKET", "t1");
        assertEquals("t1", context.take("TICKET"));
        assertNull(context.take("TICKET"));
    }

    @Test
    public void launchStartsTheWorkletNamedAfterTheHost() throws Exception {
        WorkletContext context = WorkletContext.getInstance();
        // launch keeps only the text after the last '/', which here is Probe's binary class name.
        context.launch("http://localhost:8080/" + Probe.class.getName(), null);
        assertSame(context, launchedWith);
    }
}
