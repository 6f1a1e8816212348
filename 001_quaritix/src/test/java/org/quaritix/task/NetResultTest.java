/*
 * Pins down how NetResult.check treats a reply. An OK result carrying a list passes silently. A
 * refused result with no listener throws an Error whose message starts with the caller's text and
 * ends with the server's message. When a listener is set, the failing result is handed to trapped
 * instead of being thrown.
 */
package org.quaritix.task;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;

public class NetResultTest {

    @Test
    public void checkPassesAnOkResultWithAList() {
        NetResult result = new NetResult();
        result.setStatus(NetResult.Status.OK);
        result.setResult(new ArrayList<Object>());
        // There is nothing to assert; the test passes as long as check does not throw.
        result.check("never");
    }

    @Test
    public void checkThrowsForAFailedRequestWithoutAListener() {
        NetResult result = new NetResult();
        result.setStatus(NetResult.Status.REMOTE_NOT_OK);
        result.setErrMessage("invalid ticket");
        try {
            result.check("query failed");
            fail("check passed a refused request");
        } catch (Error e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("query failed"));
            assertTrue(e.getMessage(), e.getMessage().endsWith("invalid ticket"));
        }
    }

    @Test
    public void checkTellsTheListenerInstead() {
        final NetResult[] trapped = new NetResult[1];
        NetResult result = new NetResult();
        // An OK status with no result list still counts as a failure for check.
        result.setStatus(NetResult.Status.OK);
        result.setListener(new TaskListener() {
            public void finished(NetResult netResult) {
            }

            public void trapped(NetResult netResult) {
                trapped[0] = netResult;
            }
        });
        // With a listener set, check reports instead of throwing, so the test reaches the
        // assertion.
        result.check("no list");
        assertSame(result, trapped[0]);
    }
}
