/*
 * Stand-in for the working copy manager of WTP's JDT integration, which is served nowhere: it
 * hands out JDT working copies, remembers the files they belong to, and commits and discards them
 * on save.
 */
package org.eclipse.jst.common.jdt.internal.integration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;

public class WorkingCopyManager {

	private final Map<ICompilationUnit, ICompilationUnit> workingCopies = new LinkedHashMap<>();

	WorkingCopyManager() {
	}

	/** The working copy of the unit, the same one on each call until saved. */
	public ICompilationUnit getWorkingCopy(ICompilationUnit unit, boolean forNewCU) throws CoreException {
		ICompilationUnit workingCopy = workingCopies.get(unit);
		if (workingCopy == null) {
			workingCopy = unit.getWorkingCopy(null);
			workingCopies.put(unit, workingCopy);
		}
		return workingCopy;
	}

	/** The files of the units that working copies were handed out for. */
	public Set getAffectedFiles() {
		Set files = new LinkedHashSet();
		for (ICompilationUnit unit : workingCopies.keySet())
			files.add(unit.getResource());
		return files;
	}

	public void saveCompilationUnits(IProgressMonitor monitor) throws CoreException {
		for (ICompilationUnit workingCopy : workingCopies.values()) {
			workingCopy.commitWorkingCopy(true, monitor);
			workingCopy.discardWorkingCopy();
		}
		workingCopies.clear();
	}
}
