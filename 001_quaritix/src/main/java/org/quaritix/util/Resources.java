package org.quaritix.util;

import javax.swing.ImageIcon;

/**
 * Images shipped with the library.
 * 
 *
 */
public class Resources
{
	/**
	 * Loaded once, when the class is first used, from the classpath root.
	 */
	public static final ImageIcon logoSmall = new ImageIcon(Resources.class.getResource("/logo_small.png"));
}
