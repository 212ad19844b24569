/*
 * Runs as an Equinox application that recreates a Java project named "example", copies each
 * command-line argument ending in .java into its source folder, and has the project's annotations
 * controller process the copies. Processing runs only after the tag handler is constructed,
 * because its constructor passes ExampleTags.PACKAGE to registerTagEPackage. Afterwards it prints
 * the annotation model file saved for the project under the extension plugin's state location, or
 * a note that none exists. It then prints every marker of every copied file and saves the
 * workspace.
 */
package com.ibm.zcc.etools.wrd.example;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jst.common.internal.annotations.controller.AnnotationsControllerManager;

import com.ibm.zcc.etools.wrd.extensions.WRDExtensionPlugin;
import com.ibm.zcc.etools.wrd.extensions.dynamic.model.DynamicModelAnnotationTagHandlerRegistry;

/**
 * Does the host's part: puts the .java files named on the command line into a Java project of the
 * workspace, has the project's annotations controller process them with the example's tag handler,
 * and prints the saved annotation model and the problem markers of the files.
 */
public class AnnotationsApplication implements IApplication {

	/**
	 * MULTILINE lets ^ match at the start of any line, so the declaration is found after leading
	 * comments; group 1 holds the dotted name, e.g. "package bank;" gives "bank".
	 */
	private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE); //$NON-NLS-1$

	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		// The instance is dropped at once; only its constructor's registration is needed, and it
		// must happen before process is called.
		new ExampleTagHandler();
		// Any project of that name is deleted first, so files left by an earlier run cannot
		// collide with the new copies.
		IProject project = createJavaProject("example"); //$NON-NLS-1$
		List<IFile> files = new ArrayList<>();
		for (String arg : args) {
			// Only the suffix is checked; arguments without it are skipped silently.
			if (arg.endsWith(".java")) //$NON-NLS-1$
				files.add(copyIntoProject(project, Paths.get(arg)));
		}
		AnnotationsControllerManager.INSTANCE.getAnnotationsController(project).process(files.toArray(new IResource[0]));

		// Resolves to stateLocation/<project name>/<ANNOTATION_RES_URI>, converted to a java.nio
		// path so it can be read directly from disk.
		Path model = WRDExtensionPlugin.getDefault().getStateLocation().append(project.getName())
				.append(DynamicModelAnnotationTagHandlerRegistry.ANNOTATION_RES_URI.toString()).toFile().toPath();
		System.out.println("Annotation model " + model + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println(Files.exists(model) ? Files.readString(model) : "(none saved)"); //$NON-NLS-1$
		for (IFile file : files) {
			// A null type with subtypes included returns markers of every type, and DEPTH_ZERO
			// limits them to the file itself.
			for (IMarker marker : file.findMarkers(null, true, IResource.DEPTH_ZERO)) {
				// getAttribute returns null for an attribute the marker lacks, which prints as
				// "null".
				System.out.println("Marker " + file.getName() + " [" + marker.getAttribute(IMarker.CHAR_START) + "-" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ marker.getAttribute(IMarker.CHAR_END) + "]: " + marker.getAttribute(IMarker.MESSAGE)); //$NON-NLS-1$
			}
		}
		// A full save persists the recreated project and its files before the application exits.
		ResourcesPlugin.getWorkspace().save(true, null);
		return IApplication.EXIT_OK;
	}

	/**
	 * Setting the nature IDs replaces the whole list with the Java nature alone.
	 */
	private IProject createJavaProject(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists())
			project.delete(true, true, null);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IFolder src = project.getFolder("src"); //$NON-NLS-1$
		src.create(true, true, null);
		IFolder bin = project.getFolder("bin"); //$NON-NLS-1$
		bin.create(true, true, null);
		// The classpath holds just one source entry for src, with bin as the output location.
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()) },
				bin.getFullPath(), null);
		return project;
	}

	/**
	 * Mirrors the package in folders, e.g. "package bank;" in Account.java gives
	 * src/bank/Account.java; a file without a package declaration lands directly in src.
	 */
	private IFile copyIntoProject(IProject project, Path path) throws Exception {
		// The text is read only to find the package; the file itself is copied byte for byte from
		// a separate stream.
		String text = Files.readString(path, StandardCharsets.UTF_8);
		Matcher matcher = PACKAGE.matcher(text);
		IFolder folder = project.getFolder("src"); //$NON-NLS-1$
		if (matcher.find()) {
			for (String segment : matcher.group(1).split("\\.")) { //$NON-NLS-1$
				folder = folder.getFolder(segment);
				// Folders already made for an earlier file in the same package are reused.
				if (!folder.exists())
					folder.create(true, true, null);
			}
		}
		IFile file = folder.getFile(path.getFileName().toString());
		try (InputStream in = new FileInputStream(path.toFile())) {
			// Two arguments with the same file name and package map to the same IFile, so creating
			// the second one fails.
			file.create(in, true, null);
		}
		return file;
	}

	public void stop() {
	}
}
