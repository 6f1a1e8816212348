package org.quaritix.server.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;

import org.prevayler.Prevayler;
import org.quaritix.entry.Entry;
import org.quaritix.server.store.query.GenericQuery;
import org.quaritix.server.store.trans.InsertTransaction;

/**
 * Helper class which contains a bunch of helpful routines.
 * 
 */
public class Helper {

    /**
     * Converts from an iterator to an array list.  This is handy
     * to enable indexing based on the ordinal index position of
     * a given object.
     * @param itr
     * @return arraylist
     */
    public static ArrayList toArrayList( Iterator itr ) {
        ArrayList list = new ArrayList();
        while (itr.hasNext()) {
            list.add(itr.next());
        }
        return list;
    }

    /**
     * Deep copy by serializing and deserializing; the entry and everything it references must be
     * Serializable, and any failure returns null instead of throwing.
     */
    public static Object copy( Entry entry ) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(entry);
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes.toByteArray());
            ObjectInputStream oin = new ObjectInputStream(bytesIn);
            return oin.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String streamToString( InputStream in ) throws IOException {
        StringBuffer buf = new StringBuffer();
        // The initial value is overwritten by the first read and has no effect.
        int c = 0x30;

        // The body is UTF-8 text; a read error goes to the caller rather than a cut body.
        try (Reader reader = new InputStreamReader(in, "UTF-8")) {
            while ((c = reader.read()) != -1) {
                buf.append((char) c);
            }
        }
        return buf.toString();
    }

    public static Entry fetch( String reposName, Integer id, Prevayler prevayler ) throws Exception {

        // Negative ids are treated as "no entry" without querying the store.
        if (id < 0) {
            return null;
        }

        // For id 5 the query is "/list [ id = 5 ]"; only the first match is returned.
        String query = "/list [ id = " + id + " ]";

        ArrayList entries = (ArrayList) prevayler.execute(new GenericQuery(
                reposName, query));

        if (entries.size() == 0) {
            return null;
        } else {
            return (Entry) entries.get(0);
        }
    }

    public static Integer insert( String reposName, Entry entry, Prevayler prevayler ) throws Exception {

        ArrayList ids = (ArrayList) prevayler.execute(
                new InsertTransaction(reposName, entry));

        // Assumes the transaction returns a non-empty list whose first element is the new id.
        return (Integer) ids.get(0);
    }
}
