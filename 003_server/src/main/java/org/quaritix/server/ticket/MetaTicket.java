/*
 * Pairs a ticket with the time it expires, in milliseconds, so the manager can drop it later.
 */
package org.quaritix.server.ticket;

import org.quaritix.server.util.TimeFormatter;
import org.quaritix.task.NetTicket;

public class MetaTicket {
    private NetTicket ticket;
    private long expiry;

    public MetaTicket( NetTicket t, Long e ) {
        setTicket(t);
        setExpiry(e);
    }

    public NetTicket getTicket() {
        return ticket;
    }

    public void setTicket( NetTicket ticket ) {
        this.ticket = ticket;
    }

    public Long getExpiry() {
        return expiry;
    }

    public void setExpiry( long expiry ) {
        this.expiry = expiry;
    }

    @Override
    public String toString() {
        // Prints the ticket number followed by the expiry in the shared time format.
        return "" + ticket.getNumber() + " expires " + TimeFormatter.format(expiry);
    }
}
