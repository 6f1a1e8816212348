/*
 * A repository of work slates titled WorkSlates; it adds only a serialization id and the title.
 */
package org.quaritix.server.repos;

import org.quaritix.entry.WorkSlate;
import org.quaritix.repos.Repository;

public class WorkSlates extends Repository<WorkSlate> {

	private static final long serialVersionUID = -8277975319731922128L;
	public static final String TITLE = "WorkSlates";
	
	public WorkSlates() {
		super (TITLE);
	}
}
