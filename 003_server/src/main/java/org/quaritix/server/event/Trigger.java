/*
 * Base for triggers that react to a store action on an entry type: fires checks the action and
 * type name, and go acts on the command's result. Subclasses share the scheduler and prevayler
 * given to the constructor.
 */
package org.quaritix.server.event;

import it.sauronsoftware.cron4j.Scheduler;

import org.prevayler.Prevayler;
import org.quaritix.task.NetResult;

public abstract class Trigger {
    protected NetResult result;
    protected Prevayler prevayler;
    protected Scheduler scheduler;

    public abstract boolean fires(String action, String type);
    public abstract void go(NetResult result);
    
    public Trigger(Scheduler scheduler, Prevayler prevayler) {
        this.scheduler = scheduler;
        this.prevayler = prevayler;
    }
    
    public void setResult(NetResult result) {
        this.result = result;
    }

    public Prevayler getPrevayler() {
        return prevayler;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }
}
