/*
 * Bootstraps the plugin. It reads the start worklet name from a system property and derives the
 * task URL base from the JNLP codebase. It then publishes a Host under HOST in the worklet context
 * and launches the start worklet. A missing property, context or JNLP service ends the boot early.
 */
package org.quaritix.plugin.boot;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;

import org.quaritix.plugin.util.Host;
import org.quaritix.task.NetTask;
import org.quaritix.util.Logger;
import org.quaritix.worklet.WorkletContext;

public class Main
{
	public static void main(String[] args)
	{
		String debug = System.getProperty("wp.login.debug");
		
		// Only the exact value false disables logging; any other value leaves it as it is.
		if (debug != null)
			if (debug.equals("false"))
				Logger.setEnabled(false);
			
		Logger.log("Boot worklet started.");
	
		String startWorklet = System.getProperty("wp.login.start");
		Logger.log("Start worklet = " + startWorklet);
		if (startWorklet == null)
		{
			Logger.log("Start failed worklet not found.");
			return;
		}
			
		WorkletContext context = WorkletContext.getInstance();	
		if (context == null)
		{
			Logger.log("Couldn't get worklet context.");
			return;
		}
		
		BasicService bs = null;
		Host host = null;

		try
		{
			bs = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
			String codebase = bs.getCodeBase().toString();
			NetTask.setUrlBase(codebase + "/netprevayle/task");
			host = new Host(codebase);
			Logger.log("HOST = " + host);

			context.publish("HOST", host);
		} 
		catch (UnavailableServiceException e)
		{
			e.printStackTrace();
			return;
		}
	
		try
		{
			Logger.log("Launching start worklet.");
			// The worklet address is the Host's string form followed directly by the worklet name,
			// with no separator added.
			context.launch(host + startWorklet, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		

		Logger.log("Boot worklet ending.");			
	}
	
}
