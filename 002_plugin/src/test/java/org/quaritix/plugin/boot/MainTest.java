/*
 * Runs the plugin's Main the way javaws does, with a stub JNLP ServiceManager whose BasicService
 * reports a codebase. Without the wp.login.start property, Main launches nothing and no HOST is
 * found. With the property set, Main points NetTask at the codebase's task url, publishes the
 * codebase as HOST and launches the named worklet with the shared context.
 */
package org.quaritix.plugin.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.URL;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.ServiceManagerStub;

import org.junit.Test;
import org.quaritix.task.NetTask;
import org.quaritix.worklet.Worklet;
import org.quaritix.worklet.WorkletContext;

/**
 * Boot as javaws runs it: the JNLP BasicService gives the codebase, the JNLP property names the
 * start worklet.
 */
public class MainTest {
    static WorkletContext launchedWith;

    public static class StartWorklet implements Worklet {
        public void go(WorkletContext context) {
            launchedWith = context;
        }
    }

    @Test
    public void withoutAStartWorkletNothingIsLaunched() {
        // Clearing the property leaves Main with no start worklet.
        System.clearProperty("wp.login.start");
        Main.main(null);
        // take also empties HOST, so what this test finds depends only on this call.
        assertNull(WorkletContext.getInstance().take("HOST"));
    }

    @Test
    public void mainPointsTheTasksAtTheCodebaseAndLaunchesTheStartWorklet() throws Exception {
        final URL codebase = new URL("http://localhost:8080/");
        // The stub answers every lookup with a BasicService whose codebase is the URL above.
        ServiceManager.setServiceManagerStub(new ServiceManagerStub() {
            public Object lookup(String name) {
                return new BasicService() {
                    public URL getCodeBase() {
                        return codebase;
                    }

                    public boolean isOffline() {
                        return false;
                    }

                    public boolean showDocument(URL url) {
                        return false;
                    }

                    public boolean isWebBrowserSupported() {
                        return false;
                    }
                };
            }

            public String[] getServiceNames() {
                return new String[] {"javax.jnlp.BasicService"};
            }
        });
        // The property holds the start worklet's class name. It is cleared in finally so other
        // tests start without it.
        System.setProperty("wp.login.start", StartWorklet.class.getName());
        try {
            Main.main(null);
        } finally {
            System.clearProperty("wp.login.start");
        }
        // The codebase ends with '/' and the task path begins with one, which gives the double
        // slash.
        assertEquals("http://localhost:8080//netprevayle/task", NetTask.getUrlBase());
        assertSame(WorkletContext.getInstance(), launchedWith);
        // HOST is the codebase itself, with no task path.
        assertEquals("http://localhost:8080/", WorkletContext.getInstance().take("HOST").toString());
    }
}
