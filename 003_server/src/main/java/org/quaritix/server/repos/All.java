/*
 * A repository whose entries are themselves repositories, titled "All".
 */
package org.quaritix.server.repos;

import org.quaritix.repos.Repository;

public class All extends Repository<Repository> {

	public All() {
		super ("All");
	}
}
