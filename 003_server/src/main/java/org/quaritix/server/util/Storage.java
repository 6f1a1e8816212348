/*
 * An ArrayList of entry repositories that adds only a fixed serialization version.
 */
package org.quaritix.server.util;

import java.util.ArrayList;

import org.quaritix.entry.Entry;
import org.quaritix.repos.Repository;

public class Storage extends ArrayList<Repository<Entry>> {

    private static final long serialVersionUID = -738912096884435705L;

}
