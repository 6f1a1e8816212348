package org.quaritix.server.util;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quaritix.repos.Repository;
import org.quaritix.server.repos.All;
import org.quaritix.util.WorkDate;

/**
 * <p>== Description ===================================================</p>
 *
 * PersistentStorage provides the singleton interface for storing
 * all of the server data.  It reads the server config file and installs
 * each configured repository into the system repository.
 * <p></p>
 * 
 */
public class PersistentStorage {

    private static Logger logger = Logger.getLogger(PersistentStorage.class);
    private ArrayList<String> reposList = new ArrayList<String>();
    private All system = new All();
    private String systemName;
    private String path;
    private static PersistentStorage store = null;
    private Properties props = new Properties();

    /**
     * The path names the properties file read by parseConfig.
     */
    protected PersistentStorage( String configPath ) {
        path = configPath;
    }

    /**
     * Only the first successful call's path is used; later paths are ignored. A failed load
     * returns null and keeps no instance, so a later call loads again.
     */
    public static PersistentStorage getInstance( String path ) {
        try {
            if (store == null) {
                store = new PersistentStorage(path);
                store.allocate();
            }

            return store;
        } catch (Exception e) {
            logger.error("Exception caught: " + e.toString());
            store = null;
        }

        return null;
    }

    /**
     * Works only after a prior call supplied a path; otherwise loading fails and null is returned.
     */
    public static PersistentStorage getInstance() {
        return getInstance(null);
    }

    protected void allocate() throws Exception {
        parseConfig();
        load();
    }

    public All getSystem() {
        return system;
    }

    public String getSystemName() {
        return systemName;
    }

    public Properties getProperties() {
        return props;
    }

    private void load() {
        Iterator itr = reposList.iterator();
        String l;
        Repository r;
        WorkDate now;

        while (itr.hasNext()) {
            l = (String) itr.next();
            try {
                // Each configured name must be a Repository class with a public no-arg
                // constructor; one failing class is logged and the rest still load.
                r = (Repository) Class.forName(l).newInstance();
                now = new WorkDate(System.currentTimeMillis());
                // Each repository is inserted into the system with the current time as its date.
                Repository.Status status = system.insert(r, now);
                logger.debug("installed '" + r.getTitle() + "' status=" +
                        status + " id=" + r.getId());
            } catch (Exception e) {
                logger.error("Exception caught: " + e.toString());
            }
        }
    }

    private void parseConfig() throws Exception {
        String propKey;
        String item;
        try (FileInputStream in = new FileInputStream(path)) {
            props.load(in);
        }
        systemName = props.getProperty("system.name");
        int i = 0;
        item = null;

        propKey = "system.repos.";
        // Reads system.repos.0, .1, ... until the first missing index.
        while ((item = props.getProperty(propKey + i)) != null) {
            reposList.add(item);
            i++;
        }

    }
}
