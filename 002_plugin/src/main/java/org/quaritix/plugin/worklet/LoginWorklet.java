/*
 * Stores its context statically for getContext, then opens LoginFrame2.
 */
package org.quaritix.plugin.worklet;

import org.quaritix.plugin.ui.LoginFrame2;
import org.quaritix.util.Logger;
import org.quaritix.worklet.Worklet;
import org.quaritix.worklet.WorkletContext;

public class LoginWorklet implements Worklet {
	private static WorkletContext context;

	@Override
	public void go(WorkletContext context) {
		Logger.log("LoginWorklet constructed");

		// Because the field is static, getContext returns null before go runs, and a later go
		// overwrites it.
		LoginWorklet.context = context;

		LoginFrame2.main(null);
	}

	public static WorkletContext getContext() {
		return context;
	}

}
