/*
 * Issues random one-use ticket numbers, each expiring a set timeout after issue, and checks a
 * presented ticket against the list of those still outstanding. getTicket adds to the list;
 * isValid first drops expired tickets, then accepts a listed ticket and removes it, so a number
 * passes at most once. The list belongs to the single instance and is touched only inside methods
 * synchronized on it.
 */
package org.quaritix.server.ticket;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.apache.log4j.Logger;
import org.quaritix.server.util.TimeFormatter;
import org.quaritix.task.NetTicket;

/**
 * == Description ===================================================
 *
 * TicketManager is a tool that serves to "sign" a client message with a
 * specific ticket number (a long).  This ensures that the message came
 * from a valid instance of a client side predication. 
 * 
 */
public class TicketManager {

    private static Logger logger = Logger.getLogger(TicketManager.class);
    public static final long DEFAULT_TIMEOUT = 60 * 60 * 1000; // 1 hour in msec
    private ArrayList<MetaTicket> tickets = new ArrayList<MetaTicket>();
    private Random ran = new SecureRandom();
    /**
     * Read when a ticket is issued, so a new timeout applies only to tickets issued afterwards;
     * the default is 60 * 60 * 1000 = 3,600,000 ms.
     */
    private long timeout = DEFAULT_TIMEOUT;
    private static TicketManager ticketManager;

    protected TicketManager() {
    }

    /**
     * Lazy creation; the servlet's request threads share the one instance, whose ticket list is
     * guarded by its lock.
     */
    public static synchronized TicketManager getInstance() {
        if (ticketManager == null) {
            ticketManager = new TicketManager();
        }
        return ticketManager;
    }

    public void setTimeout( long t ) {
        timeout = t;
    }

    public synchronized NetTicket getTicket() {
        NetTicket ticket = new NetTicket(ran.nextLong());
        long e = System.currentTimeMillis() + timeout;
        MetaTicket metaTicket = new MetaTicket(ticket, e);
        tickets.add(metaTicket);
        logger.info("generating new ticket " + ticket.getNumber() + " expires " + TimeFormatter.format(e));
        return ticket;
    }

    public MetaTicket findMetaTicket( long num ) {
        return findMetaTicket(new NetTicket(num));
    }

    public synchronized MetaTicket findMetaTicket( NetTicket nt ) {
        Iterator<MetaTicket> itr = tickets.iterator();
        MetaTicket metaTicket;

        while (itr.hasNext()) {
            metaTicket = itr.next();
            // Matching compares big-number values rather than NetTicket objects, so a ticket
            // rebuilt from its number still finds its entry.
            if (nt.getBigNumber().equals(metaTicket.getTicket().getBigNumber())) {
                return metaTicket;
            }
        }
        return null;
    }

    public synchronized boolean isValid( NetTicket currentTicket ) {
        MetaTicket metaTicket;

        clean();
        if ((metaTicket = findMetaTicket(currentTicket)) == null) {
            logger.info("ticket [" + currentTicket + "] not found");
            return false;
        }
        tickets.remove(metaTicket);
        return true;
    }

    private void clean() {
        long now = System.currentTimeMillis();
        Iterator<MetaTicket> itr = tickets.iterator();
        MetaTicket current;
        ArrayList<MetaTicket> toDeleteList = new ArrayList<MetaTicket>();

        while (itr.hasNext()) {
            current = itr.next();
            // Strictly greater than, so a ticket whose expiry equals the current millisecond is
            // kept and can still pass isValid.
            if (now > current.getExpiry()) {
                toDeleteList.add(current);
            }
        }

        // Removal happens in a second pass because removing from tickets while its iterator is
        // open would make that iterator fail.
        itr = toDeleteList.iterator();
        while (itr.hasNext()) {
            current = itr.next();
            tickets.remove(current);
        }
    } // clean
} // end class
