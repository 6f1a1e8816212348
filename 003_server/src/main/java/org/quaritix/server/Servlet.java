package org.quaritix.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.sauronsoftware.cron4j.Scheduler;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.XMLEncoder;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;
import org.quaritix.entry.Service;
import org.quaritix.entry.User;
import org.quaritix.entry.WorkSlate;
import org.quaritix.json.BigIntegerDeserializer;
import org.quaritix.json.BigIntegerSerializer;
import org.quaritix.json.WorkDateDeserializer;
import org.quaritix.json.WorkDateSerializer;
import org.quaritix.repos.Repository;
import org.quaritix.server.event.Trigger;
import org.quaritix.server.op.DeleteOperation;
import org.quaritix.server.op.ImportOperation;
import org.quaritix.server.op.InsertOperation;
import org.quaritix.server.op.LoginOperation;
import org.quaritix.server.op.LogoutOperation;
import org.quaritix.server.op.QueryOperation;
import org.quaritix.server.op.UpdateOperation;
import org.quaritix.server.repos.All;
import org.quaritix.server.store.trans.BootTransaction;
import org.quaritix.server.store.trans.CoherentTransaction;
import org.quaritix.server.ticket.TicketManager;
import org.quaritix.server.util.NetMethod;
import org.quaritix.server.util.PersistentStorage;
import org.quaritix.server.util.TimeFormatter;
import org.quaritix.task.NetResult;
import org.quaritix.task.NetTicket;
import org.quaritix.util.WorkDate;

/**
 * Main server mapped to a web address for clients to connect and issue
 * commands on the server.  Clients connect to this servlet via Url and issue
 * commands implemented in Op(s). 
 * 
 * Initialization and service running are hard-coded into this servlet.
 * 
 *   engines:     servlets
 *   database:    prevayler
 *
 */
public class Servlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(Servlet.class);

	private static final long serialVersionUID = -3720731815025702299L;

	private String rootDir;
    private String storeConfigFile;
	private Prevayler prevayler;
	private PersistentStorage store;
	
	// cron scheduler that holds all our scheduled threads
	private Scheduler scheduler = new Scheduler();
	/**
	 * Indexes into patterns. loadParameters may replace either entry from web.xml, and it runs
	 * before initPersistentStore schedules them, so the scheduler gets the final patterns.
	 */
	private static final int PATTERN_SNAPSHOT = 0;
	private static final int PATTERN_SWEEP = 1;
	private String[] patterns = { 
		"0 17 * * *",  // snapshot every 5pm -- over ridden by web.xml
		"0 18 * * *"   // sweep after snapshot by an hour
	};
    
    /**
     * Filled once by installTriggers during init and only read by requests after that.
     */
    private ArrayList<Trigger> triggers = new ArrayList<Trigger>();
    /**
     * Resolved against rootDir. The file holds one fully qualified class name per line.
     */
    private String TRIGGERS_FILE = "triggers.txt";
    
    private Gson gson = null;

	public Servlet() {
		super();
	}


  /** 
   * Very low level initializer here that gets called from the currently
   * running server task.  This method loads the configuration, recovers the
   * prevalent system and starts the scheduler.
   */
	public void init(ServletConfig config) throws ServletException {
		logger.info("init started >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

		// set the root directory for later use
		loadParameters(config);
		
		// initialize and recover our prevayler database
		initPersistentStore();
		
		// start our scheduler for periodic snapshoting and sweeping
		scheduler.start();
		
		 // Gson is built last in init. The container calls doGet and doPost only after init
		 // returns, so requests see it set.
		 GsonBuilder builder = new GsonBuilder();
       builder.registerTypeAdapter(WorkDate.class, new WorkDateSerializer());
       builder.registerTypeAdapter(WorkDate.class, new WorkDateDeserializer());
       builder.registerTypeAdapter(BigInteger.class, new BigIntegerSerializer());
       builder.registerTypeAdapter(BigInteger.class, new BigIntegerDeserializer());
       // NetTask reads errMessage and ticket from every reply, null or not
       builder.serializeNulls();
       gson = builder.create();


		logger.info("init done");
	}
	
	/** 
	 * Give an orderly stop to our scheduler threads.
	 */
	public void destroy() {
		scheduler.stop();
	}

	/** 
	 * Servlet's default getter.  We intercept this call if a request is
	 * coming to us with no op to give a bit of debug data to the caller.
	 * This is a convenience for the admin end user.
	 *
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
						throws ServletException, IOException {
		logger.info("doGet invoked");

		// respond to a call to the root node of our servlet which has no args
		if (request.getParameter("op") == null) {
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
	
			out.println("<html>");
			out.println("<head><title>Netprevayle</title></head>");
			out.println("<body>");
			out.println("<p>Server is up " + 
						TimeFormatter.format(System.currentTimeMillis()) + ".</p>");
			out.println("</body></html>");	

			out.close();
		
		} else {
			// A GET that carries an op goes through exactly the same path as a POST, so it can
			// change data.
			doPost(request, response);
		}
		logger.info("doGet done");
	}
	
	/**
	 * Servlet's default poster.  We process all incoming http requests here 
	 * along with the attached object marked by the operation sent.  A call can
	 * also funnel to doGet, but if that call contains an op, we push to 
	 * this method for further processing.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
						throws ServletException, IOException {
		logger.info("doPost invoked");
		
		// each request has its own method; requests run side by side
		NetMethod netMethod;
		String parameter = request.getParameter("method");
		// Only the first letter counts. "xml" and "x" both pick XML, and "java" starts with "j" so
		// it picks Gson. Java serialization is used only when method is missing or starts with
		// another letter.
		if (parameter != null && parameter.startsWith("x")) {
			netMethod = NetMethod.useXml;
		} else if (parameter != null && parameter.startsWith("w")) {
	 		netMethod = NetMethod.useWox; 
		} else if(parameter != null && (parameter.startsWith("g") || parameter.startsWith("j"))){
          netMethod = NetMethod.useGson;
       } else {
			netMethod = NetMethod.useJava;
		}
		logger.info("using " + netMethod.name());
				
		try {
			// process and reply
			if (request.getParameter("op") != null) {
				// Triggers run before the reply is written. A slow trigger delays the client, and
				// an exception from one turns the reply into an error.
				NetResult netResult = processOp(request, netMethod);
	
            // process all the triggers that are listed in the triggers file
	         processTriggers(request, netResult);
	
	         // respond back to the client
				switch(netMethod) {
					case useXml:  sendBackXml(netResult, response);  break;
					case useGson: sendBackGson(netResult, response); break;
					case useJava: sendBack(netResult, response); 	   break;
					default:                                         break;
				}
			}
		} catch(Exception e) {
			logger.info("doPost error (see stack trace)");
			e.printStackTrace();
			// Once reply bytes have gone out the status can no longer change, so the error is sent
			// only on an uncommitted response.
			if (!response.isCommitted())
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
		}
	}
	
	/**
	 * Load initial parameters that we pick up from the config file.  This 
	 * method brings in configuration information from web.xml such as the
	 * root folder, store config, ticket expiry and scheduling patterns.
	 */
	private void loadParameters(ServletConfig config) {
      try {
	      // File names are appended straight to rootDir, so root-dir must end with a path
	      // separator: "conf/" gives "conf/log4j.properties".
	      rootDir = config.getInitParameter("root-dir");
	
	      // point to our log properties file
	      PropertyConfigurator.configure(rootDir + "log4j.properties");

			logger.info("netprevayler servlet started >>>>>>>>>>>>>>>>>>>>>>>>>>");
		 	logger.info("root dir = " + rootDir);
			
			// general store configuration file
			storeConfigFile = config.getInitParameter("store-config");
			logger.info("store config file  = " + storeConfigFile);

			// ticket expiration in minutes 
			String parameter = config.getInitParameter("ticket-expiry");
			if (parameter != null) {
				try {
					long minutes = Long.parseLong(parameter);
					// Minutes to milliseconds: 30 gives 30 * 60 * 1000 = 1,800,000.
					long milli = minutes * 60 * 1000;
					TicketManager.getInstance().setTimeout(milli);
					logger.info("ticket expiration = " + parameter + " minute(s)");
				} catch(NumberFormatException e) {
					// the patterns below are read all the same
					logger.error("ticket expiration '" + parameter + "' is no number: DEFAULT");
				}
			} else {
				logger.info("ticket expiration = DEFAULT");
			}

			// snapshot pattern
			parameter = config.getInitParameter("snapshot-pattern");
			if (parameter != null) {
				// Without the parameter the built-in default pattern stays in place.
				patterns[PATTERN_SNAPSHOT] = parameter;
			} 
			logger.info("snapshot pattern = " + patterns[PATTERN_SNAPSHOT]);

			// sweep pattern
			parameter = config.getInitParameter("sweep-pattern");
			if (parameter != null) {
				patterns[PATTERN_SWEEP] = parameter;
			} 
			logger.info("sweep pattern = " + patterns[PATTERN_SWEEP]);						
      } catch(Exception e) {
      	// Failures are only printed. Init goes on with whatever fields were set before the
      	// exception.
      	e.printStackTrace();
      }
	}
	
	/**
    * Initialize our peristent prevayler layer.  Top level transactional code
    * is used here to enforce rules like data coherency, system boot
    * initialization as well as the almighty sweeper.
    */
	private void initPersistentStore() {
		logger.info("initializing prevalent system.");

		// load our prevalent system from the store config file
		store = PersistentStorage.getInstance(rootDir + storeConfigFile);

		try {
			// fetch the prevalent system to serve and associate our framework
			All system = store.getSystem();
			String name = store.getSystemName();
			
         // silence logging while the prevayler is created
         Level savedLevel = logger.getLevel();
         // Only this class's logger is silenced. getLevel may return null, and setting null back
         // restores the inherited level.
         logger.setLevel(Level.OFF);
         prevayler = PrevaylerFactory.createPrevayler(system, name);
         logger.setLevel(savedLevel);
         
			// This snapshot holds the recovered state before the coherency and boot transactions,
			// which are journaled after it.
			prevayler.takeSnapshot();
			
			// check for the system's readiness by running the top level
			// coherency transaction
			prevayler.execute(new CoherentTransaction(system));
			
			// set up an initial condition in the system
			Properties props = store.getProperties();
			prevayler.execute(new BootTransaction(props));
			
			// print some information that all is ok
			All repos = (All) prevayler.prevalentSystem();
			logger.info("prevalent system = '" + name + 
					 	   "' size = " + repos.getList().size() + " repositories");
			for (Repository r : repos.getList()) {
				logger.info("repos = '" + r.getTitle() + 
							   "' size = " + r.getList().size() + " entries");
			}		
			
			//
			// schedule the periodic snapshotter and sweeper
			//
         scheduler.schedule(patterns[PATTERN_SNAPSHOT], 
                            new org.quaritix.server.threads.Snapshotter(prevayler));
         // The fully qualified names above pick the Snapshotter and Sweeper in the threads
         // package, not the classes of the same name in this package.
         logger.info("scheduled snapshotter");
         scheduler.schedule(patterns[PATTERN_SWEEP], 
                            new org.quaritix.server.threads.Sweeper(prevayler, props));
         logger.info("scheduled sweeper");

         // install event handlers that we listed in our trigger file
         installTriggers();

			logger.info("prevayler initialized successfully.");
		} catch(Exception e) {
			// Failures are only printed. Init still returns normally, so requests are served even
			// if the store did not come up.
			e.printStackTrace();
		}
	}

	/**
	 * Process the net operation that was marked inside the request
	 */
	private NetResult processOp(HttpServletRequest request, 
								NetMethod netMethod)
								throws Exception {
		String op = request.getParameter("op");
		logger.info("performing " + op + " mode = " + netMethod);
		
		NetResult netResult = new NetResult();
		if (op.equals("insert")) {
			// Each request gets a fresh operation object; only the prevayler is shared between
			// requests.
			InsertOperation ins = new InsertOperation(prevayler, netMethod);
			netResult = ins.perform(request);
			
		} else if (op.equals("import")) {
			ImportOperation imp = new ImportOperation(prevayler, netMethod);
			netResult = imp.perform(request);
			
		} else if (op.equals("query")) {
			QueryOperation query = new QueryOperation(prevayler, netMethod);
			netResult = query.perform(request);
		
		} else if (op.equals("login")) {
			LoginOperation login = new LoginOperation(prevayler, netMethod);
			netResult = login.perform(request);
			
		} else if (op.equals("logout")) {
			LogoutOperation logout = new LogoutOperation(prevayler, netMethod);
			netResult = logout.perform(request);			


		} else if (op.equals("delete")) {
			DeleteOperation delete = new DeleteOperation(prevayler, netMethod);
			netResult = delete.perform(request);
			
		} else if (op.equals("update")) {
			UpdateOperation update = new UpdateOperation(prevayler, netMethod);
			netResult = update.perform(request);
			
		} else {
			// An unknown op is answered with REMOTE_NOT_OK instead of an exception, so the client
			// still gets a normal reply and no trigger fires.
			logger.error("unknown operation '" + op + "'");
			netResult.setErrMessage("unknown operation '" + op + "'");
			netResult.setStatus(NetResult.Status.REMOTE_NOT_OK);
		}
		logger.info(op + " done.");

		String errMsg = "";
		if (netResult.getStatus() != NetResult.Status.OK) {
			errMsg = " REASON: " + netResult.getErrMessage();
		}
		logger.info("result status = " + netResult.getStatus() + errMsg);
		return netResult;
	}
	
	/**
	 * Hook here after an operation succeeded so we can process
    * any trigger objects that are in our trigger text file.
	 * @param request the incoming request holding the op and repository
	 * @param netResult the result of the operation
	 */
	private void processTriggers(HttpServletRequest request, 
								 NetResult netResult) {
		// we are only interested in an OK status
		if (netResult.getStatus() != NetResult.Status.OK) {
			return;
		}

		// get the operation and the repository if relevant
		String op = request.getParameter("op");
		// Null when the request has no repos parameter; each trigger decides how to match that.
		String repository = request.getParameter("repos");
		logger.info("processing triggers for op = '" + op + 
					   "' repos = '" + repository + "'");
		
		// fire every trigger that matches the operation and repository
		for (Trigger trigger : triggers) {
			// Triggers fire in the order their classes are listed in the file.
			if (trigger.fires(op, repository)) {
				logger.info("trigger " + trigger + " firing");
				trigger.go(netResult);
			}
		}
		logger.info("trigger processing done");
	}
	
	/** 
	 * Install all the triggers listed in our trigger config file
	 */
	private void installTriggers() {
		// Declared outside the try so the error message can name the failing line. It stays null
		// if the file itself could not be opened.
		String line = null;
		// read all the classes to install
		try (BufferedReader buf = new BufferedReader(new FileReader(
											new File(rootDir + TRIGGERS_FILE)))) {
			// prep params of constructor to all classes being triggered
			Class[] classes = {Scheduler.class, Prevayler.class};
			// Each trigger class must declare a constructor taking exactly (Scheduler, Prevayler),
			// in that order.
			Object[] objects = new Object[] { scheduler, prevayler };
	
			// each line represents a class, so we instantiate it with reflect
			// creating an object with our arguments list and adding it to our
			// trigger list for later processing.
			while ((line = buf.readLine()) != null) {
				line = line.trim();
				// Lines are trimmed first, so indented comments and whitespace-only lines are
				// skipped as well.
				if (line.startsWith("#") || line.length() == 0) {
					continue;
				}
	
				// get the class and instantiate it
				Class c = Class.forName(line);
				Constructor constructor = 
						c.getDeclaredConstructor(classes);
				Trigger trigger = (Trigger) constructor.newInstance(objects);
	
				triggers.add(trigger);
				logger.info("installed " + line);
			}
		} catch(Exception e) {
			// One try covers the whole file. The first bad line stops reading; triggers installed
			// before it stay, and later lines are never read.
			logger.error("failed to install trigger '" + line + "': " + e.toString());
		}
	}

	/**
	 * We send back object serialized back to our client whom we are in 
	 * connection with.  We have eventually added back a net result object.
	 */
	private void sendBack(NetResult netResult, HttpServletResponse response) throws Exception {
		// send the object back to the client
		ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
		// Everything reachable from the result must be Serializable or writeObject throws.
		out.writeObject(netResult);
		out.flush();
		out.close();
	}
	
	/**
	 * We send back xml to our client whom we are in connection with.  We have
	 * eventually added back a net result object.
	 */
	private void sendBackXml(NetResult netResult, 
							 HttpServletResponse response) 
							 throws Exception {
		logger.info("inside sendBackXML");
		// A DefaultPersistenceDelegate rebuilds an object through a constructor taking the named
		// properties in that order. User needs a (logname, password) constructor, NetTicket needs
		// (number), and each class needs matching getters.
		XMLEncoder xencoder = new XMLEncoder(response.getOutputStream());
		XMLEncoder debugEncoder = new XMLEncoder(System.out);
		
		// setup persitence data here definitively so we dont risk alluding
		// not seeing these items in our client gui.  we want to see them.
		xencoder.setPersistenceDelegate(User.class, new DefaultPersistenceDelegate(
				                          new String[] { "logname", "password" }));		
		xencoder.setPersistenceDelegate(NetTicket.class, new DefaultPersistenceDelegate(
				                          new String[] { "number" }));
		xencoder.setPersistenceDelegate(Service.class, new DefaultPersistenceDelegate(
		                                new String[] { "name", "urlPath" }));
		xencoder.setPersistenceDelegate(WorkSlate.class, new DefaultPersistenceDelegate(
                                        new String[] { "name" }));
		// XMLEncoder has no way of its own to write the ticket's BigInteger, which TicketManager matches on
		PersistenceDelegate bigNumber = new PersistenceDelegate() {
			protected boolean mutatesTo(Object old, Object now) {
				// Equal values count as already matching, so the encoder writes no further
				// statements for them.
				return old.equals(now);
			}
			protected Expression instantiate(Object old, Encoder out) {
				// Written as new BigInteger(String) with its decimal text: 42 becomes new
				// BigInteger("42"), which reads back to an equal value.
				return new Expression(old, BigInteger.class, "new", new Object[] { old.toString() });
			}
		};
		xencoder.setPersistenceDelegate(BigInteger.class, bigNumber);
		debugEncoder.setPersistenceDelegate(BigInteger.class, bigNumber);
		
		// Delegates belong to one encoder. The User delegate set below changes only the debug
		// copy, never the bytes written to the client here.
		xencoder.writeObject(netResult);
		// the debug copy goes to the log: it shows each user by logname, with no password
		debugEncoder.setPersistenceDelegate(User.class, new PersistenceDelegate() {
			protected Expression instantiate(Object old, Encoder out) {
				// A fixed string fills the password argument so the two-argument constructor is
				// still used.
				return new Expression(old, User.class, "new", new Object[] { ((User) old).getLogname(), "deadbeef" });
			}
		});
		debugEncoder.setPersistenceDelegate(NetTicket.class, new DefaultPersistenceDelegate(
				                          new String[] { "number" }));
		debugEncoder.setPersistenceDelegate(Service.class, new DefaultPersistenceDelegate(
		                                new String[] { "name", "urlPath" }));
		debugEncoder.setPersistenceDelegate(WorkSlate.class, new DefaultPersistenceDelegate(
                                        new String[] { "name" }));

		
		debugEncoder.writeObject(netResult);
		
		// Flushed but never closed: closing an XMLEncoder closes its stream, which here is
		// System.out.
		debugEncoder.flush();
		xencoder.flush();
		xencoder.close();
	}
	
	

   /**
    * We send back json to our client whom we are in connection with.  We have
    * eventually added back a net result object.
    */
   private void sendBackGson(NetResult netResult, 
                            HttpServletResponse response) 
                            throws Exception {
      // send the object back to the client
	  
	 String json = gson.toJson(netResult);
	 // the reply may carry passwords, so only its size is logged
	 logger.info("sending back json, length = " + json.length());
	  
      // The body is sent as UTF-8. The logged length counts chars, so the byte count can be larger
      // for non-ASCII text.
      OutputStream out = response.getOutputStream();
      out.write(json.getBytes("UTF-8"));
      out.flush();
      out.close();
      
  }
}
