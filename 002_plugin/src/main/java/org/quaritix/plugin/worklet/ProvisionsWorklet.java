/*
 * Worklet entry point that records its context and this instance, then opens ProvisionsFrame2 with
 * null arguments.
 */
package org.quaritix.plugin.worklet;

import org.quaritix.plugin.ui.ProvisionsFrame2;
import org.quaritix.util.Logger;
import org.quaritix.worklet.Worklet;
import org.quaritix.worklet.WorkletContext;

public class ProvisionsWorklet implements Worklet {
	private WorkletContext context;
	private static ProvisionsWorklet worklet;

	@Override
	public void go(WorkletContext context) {
		Logger.log("Provisions worklet invoked.");

		this.context = context;
		// Because the field is static, getInstance returns null until go runs and returns the
		// instance from the latest go call.
		worklet = this;
		
		ProvisionsFrame2.main(null);
	}

	public static ProvisionsWorklet getInstance() {
		return worklet;
	}

	public WorkletContext getContext() {
		return context;
	}
	
}
