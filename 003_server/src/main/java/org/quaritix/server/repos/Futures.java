/*
 * An event repository titled Futures whose init ignores the properties it is given.
 */
package org.quaritix.server.repos;

import java.util.Properties;

import org.quaritix.entry.event.Event;
import org.quaritix.repos.Repository;

public class Futures extends Repository<Event> {

	public static final String TITLE = "Futures";
	
	public Futures() {
		super (TITLE);
	}
	
	@Override
	public void init (Properties props) {
		// The only effect of init is to set the initialized flag once; a second call returns here.
		if (isInitialized()) return;
		setInitialized();
	}
	
	
}
