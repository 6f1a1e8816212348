/*
 * An ArrayList that also reports its element count through a getSize bean getter.
 */
package org.quaritix.server.repos;

import java.util.ArrayList;

public class BeanArrayList<T> extends ArrayList<T> {

	public BeanArrayList() {
		super ();
	}
	
	public int getSize () {
		return super.size();
	}
}
