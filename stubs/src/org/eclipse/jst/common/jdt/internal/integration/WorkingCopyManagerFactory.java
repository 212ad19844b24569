/*
 * Stand-in for the working copy manager factory of WTP's JDT integration, which is served nowhere.
 */
package org.eclipse.jst.common.jdt.internal.integration;

public class WorkingCopyManagerFactory {

	public static WorkingCopyManager newRegisteredInstance() {
		return new WorkingCopyManager();
	}
}
