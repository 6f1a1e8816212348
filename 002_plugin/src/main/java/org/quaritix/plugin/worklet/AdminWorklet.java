/*
 * Worklet entry point that stores its context and instance, then opens AdminFrame4 with null
 * arguments.
 */
package org.quaritix.plugin.worklet;

import org.quaritix.plugin.ui.AdminFrame4;
import org.quaritix.util.Logger;
import org.quaritix.worklet.Worklet;
import org.quaritix.worklet.WorkletContext;

public class AdminWorklet extends Plugin implements Worklet {
	private static AdminWorklet worklet;

	public static AdminWorklet getInstance() {
		return worklet;
	}

	@Override
	public void go(WorkletContext context) {
		Logger.log("AdminWorklet started...");

		this.context = context;
		// getInstance returns null until this runs, and each go call replaces the stored instance.
		worklet = this;

		AdminFrame4.main(null);
	}
}
