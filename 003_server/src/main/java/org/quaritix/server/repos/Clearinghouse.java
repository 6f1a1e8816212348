/*
 * A repository of work requests titled Clearinghouse; it adds only a serialization id and the
 * title it passes to its parent constructor.
 */
package org.quaritix.server.repos;

import org.quaritix.entry.WorkRequest;
import org.quaritix.repos.Repository;

public class Clearinghouse extends Repository<WorkRequest> {

	private static final long serialVersionUID = -6005417644284230777L;
	public static final String TITLE = "Clearinghouse";

	public Clearinghouse() {
		super (TITLE);
	}
}
