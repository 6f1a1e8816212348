/*
 * Stores entries in MongoDB as documents holding a numeric id and the entry's JSON form, and turns
 * such documents back into entries of the class named by their brand field. insert takes the next
 * id from a counter document kept in the same collection, writes the entry, then advances the
 * counter; update and delete find documents by that id. The data methods are synchronized on the
 * class, so their id reads and writes do not interleave within one process.
 */
package org.quaritix.server.util;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.util.JSON;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.quaritix.entry.Entry;

/**
 * Helper class which contains a bunch of helpful Mongo routines.  Mongo documents
 * are used for persistent storage in a manner similar to an embedded solution 
 * (such as Prevayler) rather than as a database.
 * 
 */
public class MongoHelper {

    private static Logger logger = Logger.getLogger(MongoHelper.class);

    public static final String OID_KEY = "id";
    public static final String ENTRY_KEY = "entry";
    public static final String NEXT_ID_KEY = "nextId";

    private static ObjectMapper mapper = new ObjectMapper();

    // one client, with its pool of connections, serves every call
    private static Mongo mongo;

    public MongoHelper() {
    }

    public static synchronized Mongo getMongo() {
        if (mongo == null) {
            mongo = new Mongo();
        }
        return mongo;
    }

    public static synchronized Integer insert(
            Entry entry,
            String database,
            String collection ) throws Exception {

        // Every call shares the one Mongo client on the driver's default host and port.
        Mongo mgo = getMongo();

        DB db = mgo.getDB(database);

        // For an empty collection getNextId returns 0, the entry is stored with id 0, and commitId
        // then creates a counter document holding nextId 1, which the next insert reads.
        Integer nextId = getNextId(db, collection);

        entry.setId(nextId);
        DBObject obj = toDBO(entry);

        DBCollection coll = db.getCollection(collection);
        coll.insert(obj);

        // The counter advances only after the insert succeeds, so an exception from insert leaves
        // nextId unchanged.
        commitId(nextId, db, collection);

        return nextId;
    }

    public static synchronized Integer update( Entry entry, String database, String collection ) throws Exception {
        Mongo mgo = getMongo();

        DB db = mgo.getDB(database);
        BasicDBObject search = new BasicDBObject(MongoHelper.OID_KEY, entry.getId());
        DBCollection coll = db.getCollection(collection);
        DBCursor cursor = coll.find(search);
        if (!cursor.hasNext()) {
            throw new Exception("bad update for db=" + database + " coll=" + collection);
        }
        // The found document is kept and only its entry field is replaced, so its id and Mongo
        // identifier stay the same when save writes it back.
        DBObject obj = cursor.next();
        obj.put(MongoHelper.ENTRY_KEY, (DBObject) JSON.parse(
                new ObjectMapper().writeValueAsString(entry)));
        coll.save(obj);

        return entry.getId();
    }

    public static synchronized Integer delete( Entry entry, String database, String collection ) throws Exception {

        Mongo mgo = getMongo();
        DB db = mgo.getDB(database);
        Integer id = entry.getId();

        // 1. find the offending object
        BasicDBObject objectToDelete = new BasicDBObject();
        objectToDelete.put(MongoHelper.OID_KEY, id);
        DBCollection coll = db.getCollection(collection);
        DBCursor cursor = coll.find(objectToDelete);
        if (!cursor.hasNext()) {
            throw new Exception("delete id=" + id + " not found in repository");
        }

        // 2. found it, delete
        DBObject obj = cursor.next();
        coll.remove(obj);

        return entry.getId();
    }

    public static synchronized ArrayList query( 
            DBObject obj,
            String database, 
            String collection) throws Exception {

        Mongo mgo = getMongo();
        DB db = mgo.getDB(database);
        DBCollection coll = db.getCollection(collection);
        DBCursor cursor = coll.find(obj);

        ArrayList result = new ArrayList();

        // Each matching document is rebuilt through toEntry, so every result must carry a brand
        // field naming a loadable class.
        while( cursor.hasNext() ) {
            DBObject current = cursor.next();
            result.add(toEntry(current));            
        }

        return result;
    }

    private static Integer getNextId( DB db, String collection ) {

        BasicDBObject search = new BasicDBObject();
        // Matches any document whose nextId is zero or more, which is the counter written by
        // commitId; entry documents carry only id and entry at the top level.
        search.put("$where", "this.nextId > -1");
        DBCollection coll = db.getCollection(collection);
        DBCursor cursor = coll.find(search);

        if (!cursor.hasNext()) {
            return 0;
        }

        DBObject obj = cursor.next();
        return (Integer) obj.get(MongoHelper.NEXT_ID_KEY);
    }

    //
    // commit the new id
    //
    private static void commitId( Integer nextId, DB db, String collection ) {
        DBObject entry = null;

        // find the document holding the current id, or start a new one
        BasicDBObject search = new BasicDBObject();
        // With nextId 4 the search finds the counter holding 4, and save below rewrites it as 5.
        search.put("$where", "this.nextId == " + nextId);
        DBCollection coll = db.getCollection(collection);
        DBCursor cursor = coll.find(search);

        if (cursor.hasNext()) {
            entry = cursor.next();
        } else {
            entry = new BasicDBObject();
        }
        entry.put(MongoHelper.NEXT_ID_KEY, nextId + 1);
        coll.save(entry);
    }

    public static Entry toEntry( DBObject o ) throws Exception {
        String json = mapper.writeValueAsString(o);

        logger.debug("json = " + json);

        JsonNode node = mapper.readTree(json);
        logger.debug("read tree");

        // findValue searches the whole tree and returns the first field named brand, whether at
        // the top level or inside the entry.
        JsonNode brandNode = node.findValue("brand");
        logger.debug("got brand node = " + brandNode);

        String brand = brandNode.getTextValue();
        logger.debug("class name = '" + brand + "'");
        Class brandClass = Class.forName(brand);

        logger.debug("class constructed");
        JsonNode entryNode = node.get(MongoHelper.ENTRY_KEY);
        logger.debug("retrieved the entry");

        // The class is resolved from the stored name at run time, so the entry subtree is bound to
        // that concrete class rather than to Entry.
        Entry entry = (Entry) mapper.readValue(entryNode, brandClass);

        logger.debug("deserialized the entry");

        return entry;
    }

    public static DBObject toDBO( Entry entry ) throws Exception {
        // The entry is serialized by Jackson to a string and parsed by the driver's JSON parser
        // into a nested document.
        DBObject jsonObj = (DBObject) JSON.parse(mapper.writeValueAsString(entry));
        DBObject obj = new BasicDBObject();
        obj.put(MongoHelper.OID_KEY, entry.getId());
        obj.put(MongoHelper.ENTRY_KEY, jsonObj);
        return obj;
    }

    public static boolean isPopulated( final String database, final String collection ) throws Exception {

        Mongo mgo = getMongo();
        DB db = mgo.getDB(database);
        DBCollection coll = db.getCollection(collection);
        DBCursor cursor = coll.find();

        // True when the collection holds any document, the counter document included.
        return cursor.hasNext();
    }
}
