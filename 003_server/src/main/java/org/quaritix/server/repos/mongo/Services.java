package org.quaritix.server.repos.mongo;

import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quaritix.entry.Service;
import org.quaritix.entry.User;
import org.quaritix.repos.mongo.Repository;
import org.quaritix.server.util.MongoHelper;

public final class Services extends Repository {
    
    private static final Logger logger=Logger.getLogger(Services.class);

    public Services(){
    }

    /**
     * property keys
     */
    public static final String 
            KEY_USER_BASE = "system.user.",
            ADMIN_SERVICE_KEY = "system.service.admin";

    /**
     * @param props
     * @throws java.lang.Exception
     * @see org.quaritix.repos.mongo.Repository#init(java.util.Properties)
     */
    @Override
    public void init(Properties props) throws Exception {
        // The system.name property names the database holding the collections.
        String db = props.getProperty("system.name");
        logger.info("SERVICES init invoked for db = '" + db + "'");
        // A populated Services collection means setup already ran, so nothing is repeated.
        boolean populated = MongoHelper.isPopulated(db, "Services");
        logger.info("collection 'Services' populated =" + populated);
        if (populated) {
            return;
        }
        // save local app's builtin i.e. administrative service
        String admin = props.getProperty(ADMIN_SERVICE_KEY);
        // The property holds a service name and URL separated by spaces; with fewer than two
        // fields this throws.
        String[] info = admin.split(" +");
        String name = info[0];
        String url = info[1];
        Service service = new Service(name, url);
        // update accounts using builtin
        String key = KEY_USER_BASE + "0";
        String user = props.getProperty(key);
        // The service is stored only once the admin account is found, so failing here leaves the
        // Services collection empty, and the next init runs the whole setup again.
        if (user == null) {
            throw new Exception("property '" + key + "' not found");        
        }
        String logname = user.split(" +")[0];
        if (logname == null) {
            return;
        }
        // find the accounts to subscribe admin user
        BasicDBObject query = new BasicDBObject("entry.logname",logname);
        ArrayList users = MongoHelper.query(query, db,"Accounts");
        if (users.isEmpty()){
            throw new Exception("admin account '" + logname + "' not found");
        }
        // The insert is expected to give the service the id logged and used below.
        MongoHelper.insert(service, db, "Services");
        logger.info("created service name = '" + name + "' url = '" + url + "' + id = " + service.getId());
        // Only the first matching account is given the service.
        User u=(User)users.get(0);
        // found user, add builtin service
        logger.info("found user = '" + u+"'");
        u.getServiceList().add(service.getId());
        // Writes the changed service list back to the Accounts collection.
        MongoHelper.update(u, db,"Accounts");		
        logger.info("updated user = '" + u);
        logger.info("init done!");
    }

} //end
