/*
 * Keeps one registry of dynamic-model annotation tag handlers, keyed by EAnnotation source.
 * Dependency trackers that arrive before their handler are held back and passed on when that
 * handler registers. Handlers report the start and end of a build on one project, and the registry
 * tracks which are still building and which ended with in-memory changes. When the last handler
 * ends, it saves the shared annotation and linker resources and each changed handler's meta
 * information, and on the first completed build it also clears state left by deleted projects.
 * Cleaning a project runs each handler's pre-clean, deletes meta information and detaches the meta
 * resources; a pre-delete workspace listener deletes meta information for projects being removed.
 */
package com.ibm.zcc.etools.wrd.extensions.dynamic.model;

import com.ibm.zcc.etools.wrd.extensions.WRDExtensionPlugin;
import com.ibm.zcc.etools.wrd.extensions.transform.ModelDependencyTracker;
import com.ibm.zcc.etools.wrd.extensions.util.AnnotationUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.jem.util.logger.proxy.Logger;
import org.eclipse.wst.common.internal.emfworkbench.WorkbenchResourceHelper;
import org.osgi.framework.Bundle;

/**
 * The handler registry is responsible for managing the meta information
 * associated with a dynamic model.
 */
public class DynamicModelAnnotationTagHandlerRegistry {

	/**
	 * Created eagerly when the class loads, so the constructor's startup call and listener
	 * registration run once, on first use of the class.
	 */
	public static final DynamicModelAnnotationTagHandlerRegistry INSTANCE = new DynamicModelAnnotationTagHandlerRegistry();

	/**
	 * Relative URI that AnnotationUtil resolves per project and bundle; it is saved after builds,
	 * detached on clean and loaded or created by getAnnotationState.
	 */
	public static final URI ANNOTATION_RES_URI = URI.createURI("annotations.dyn_annotModel"); //$NON-NLS-1$

	public static final URI ANNOTATION_LINKERS_RES_URI = URI.createURI("annotations.wrd_linkers"); //$NON-NLS-1$

	/**
	 * Maps each handler's EAnnotation source string to its handler; registering a second handler
	 * with the same source replaces the first.
	 */
	private Map handlersMap = new HashMap();

	/**
	 * Created lazily; maps an EAnnotation source to the list of trackers registered before any
	 * handler with that source existed.
	 */
	private Map danglingTrackers;

	/**
	 * Handlers that have called beginBuildCalled but not yet endBuildCalled; the build counts as
	 * finished when this becomes empty.
	 */
	private List handlersInBuild = new ArrayList();

	/**
	 * Project of the current build or clean; the save and remove methods resolve resources against
	 * it, and it is reset to null afterwards.
	 */
	private IProject buildProject;

	/**
	 * Handlers that ended the current build needing an in-memory model and reporting changes; only
	 * these get their meta information saved.
	 */
	private List modifiedHandlers = new ArrayList();

	/**
	 * Stays true until the first build finishes, so the scan for deleted projects runs once per
	 * session.
	 */
	private boolean isFirstBuild = true;

	/**
	 * Projects cleaned since the last beginBuildCalled, so a project is cleaned at most once per
	 * build cycle even if several handlers ask.
	 */
	private Set cleanedProjects = new HashSet();

	/**
	 * This method is private, so that the manager can only be acted upon via
	 * singleton-usage.
	 */
	private DynamicModelAnnotationTagHandlerRegistry() {
		initialize();
	}

	/**
	 * This method will perform all initializations.
	 */
	private void initialize() {
		PlatformURLMetaPluginConnection.startup();
		initializeResourceChangeListener();
	}
	
	/**
	 * Each entry in the plugin state location is read as a project name; when the workspace has no
	 * such project, its meta information is deleted. Example: an entry named Foo with no project
	 * Foo in the workspace is cleared.
	 */
	private void scanForDeletedProjects(){
		File[] metaProjDirs = getAnnotationMetaProjectDirectories();
		if (metaProjDirs == null){
			return;
		}
		// The list is created only when a missing project is found, so nothing is deleted when
		// every entry matches a project.
		List missingProjects = null;
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		for (int i = 0; i < metaProjDirs.length; i++){
			IProject project = root.getProject(metaProjDirs[i].getName());
			if (!project.exists()){
				if (missingProjects == null){
					missingProjects = new ArrayList();
				}
				missingProjects.add(project);
			}
		}
		if (missingProjects != null){
			deleteMetaInformation(missingProjects);
		}
	}

	private void deleteMetaInformation(List missingProjects) {
		for (int i = 0; i < missingProjects.size(); i++){
			IProject project = (IProject)missingProjects.get(i);
			deleteMetaInformation(project);
		}
	}

	private File[] getAnnotationMetaProjectDirectories() {
		IPath stateLocation = WRDExtensionPlugin.getDefault().getStateLocation();
		File dir = stateLocation.toFile();
		// File.listFiles returns null when the location is not a directory or cannot be read, and
		// the caller treats null as nothing to scan.
		if (dir != null){
			return dir.listFiles();
		}
		return null;
	}

	private void initializeResourceChangeListener() {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(
				new IResourceChangeListener() {

					public void resourceChanged(IResourceChangeEvent event) {
						// For PRE_DELETE events the event resource is the project about to be
						// deleted, which makes the cast hold.
						deleteMetaInformation((IProject) event.getResource());
					}

				}, IResourceChangeEvent.PRE_DELETE);
	}

	private Bundle getWRDExtBundle() {
		return Platform.getBundle(WRDExtensionPlugin.PLUGIN_ID);
	}

	/**
	 * Shared annotation meta information is deleted first, then each registered handler's.
	 */
	public void deleteMetaInformation(IProject project) {
		deleteAnnotationMetaInformation(project);
		deleteHandlerMetaInformation(project);
	}

	private void deleteAnnotationMetaInformation(IProject project) {
		AnnotationUtil.INSTANCE.deleteAllMetaInformation(project,
				getWRDExtBundle());
	}

	private void deleteHandlerMetaInformation(IProject project) {
		if (handlersMap.isEmpty())
			return;
		for (Iterator it = handlersMap.values().iterator(); it.hasNext();) {
			deleteHandlerMetaInformation(
					(DynamicModelAnnotationTagHandler) it.next(), project);
		}
	}

	private void deleteHandlerMetaInformation(
			DynamicModelAnnotationTagHandler handler, IProject project) {
		handler.deleteMetaInformation(project);
	}

	/**
	 * Registration also hands any held-back trackers for this handler's source to the handler.
	 */
	void registerHandler(DynamicModelAnnotationTagHandler handler) {
		if (handlersMap == null)
			handlersMap = new HashMap();
		handlersMap.put(handler.getEAnnotationSource(), handler);
		processDanglingTrackers(handler);
	}

	private void processDanglingTrackers(DynamicModelAnnotationTagHandler handler) {
		if (danglingTrackers == null || danglingTrackers.isEmpty()){
			/*
			 * No dangling trackers to process.
			 */
			return;
		}
		// Only trackers for this handler's source are passed on, and their entry is removed so
		// they are not delivered twice.
		List trackers = (List)danglingTrackers.get(handler.getEAnnotationSource());
		if (trackers != null){
			for (int i = 0; i < trackers.size(); i++){
				ModelDependencyTracker tracker = (ModelDependencyTracker)trackers.get(i);
				handler.registerModelDependencyTracker(tracker);
			}
			danglingTrackers.remove(handler.getEAnnotationSource());
		}
	}

	/**
	 * @param tracker - A tracker to register.  Maybe null.
	 */
	public void registerDependencyTracker(ModelDependencyTracker tracker, String eAnnotationSource){
		// A null tracker or source is ignored. A tracker whose handler has not registered yet is
		// held until registerHandler delivers it.
		if (tracker == null || eAnnotationSource == null){
			return;
		}
		if (handlersMap == null){
			addDanglingTracker(tracker, eAnnotationSource);
			return;
		}
		DynamicModelAnnotationTagHandler handler = (DynamicModelAnnotationTagHandler)handlersMap.get(eAnnotationSource);
		if (handler == null){
			addDanglingTracker(tracker, eAnnotationSource);
		}
		else {
			handler.registerModelDependencyTracker(tracker);
		}
	}

	/**
	 * Add the tracker to the dangling trackers cache.  Intended to collect the trackers that do not
	 * correspond to a known handler.
	 * 
	 * @param tracker - An optional tracker to cache.  May be null.
	 * @param annotationSource  - The source from which the tracker is destined.  This should not be null.
	 */
	private void addDanglingTracker(ModelDependencyTracker tracker, String annotationSource) {
		if (danglingTrackers == null){
			danglingTrackers = new HashMap();
		}
		List trackers = (List)danglingTrackers.get(annotationSource);
		if (trackers == null){
			trackers = new ArrayList();
			danglingTrackers.put(annotationSource, trackers);
		}
		trackers.add(tracker);
	}

	void beginBuildCalled(DynamicModelAnnotationTagHandler handler, IProject project) {
		// Clearing this lets clean run again for each project in the new build cycle.
		cleanedProjects.clear();
		// The first handler to begin a build resets the changed-handler list left from any earlier
		// build.
		if (this.handlersInBuild.isEmpty()) {
			this.modifiedHandlers.clear();
		}
		this.handlersInBuild.add(handler);
		// The project is taken from the first handler; a later handler with a different project
		// only prints a message, and the first project is kept.
		if (buildProject == null) 
			buildProject = project;
		else if (buildProject != project) 
			System.out.println("[" + DynamicModelAnnotationTagHandlerRegistry.class.getSimpleName() +"] The project should not be different."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	void endBuildCalled(DynamicModelAnnotationTagHandler handler, IProject project) {
		if (buildProject != project) 
			System.out.println("[" + DynamicModelAnnotationTagHandlerRegistry.class.getSimpleName() +"] The project should not be different."); //$NON-NLS-1$ //$NON-NLS-2$
		removeBuildHandler(handler);
		// Handlers are recorded as changed only when they need an in-memory model and report
		// changes.
		if (handler.requiresInMemoryModel() && handler.hasAnyChanges()){
			this.modifiedHandlers.add(handler);
		}
		// Saving happens once per build, after the last handler ends; the finally block resets the
		// first-build flag, the changed list and the project even if saving throws.
		if (handlersInBuild.isEmpty()) {
			try {
				if (isFirstBuild){
					scanForDeletedProjects();
				}
				saveMetaInformation();
			}
			finally {
				isFirstBuild = false;
				this.modifiedHandlers.clear();
				buildProject = null;
			}
		}
	}

	private void removeBuildHandler(DynamicModelAnnotationTagHandler handler) {
		// Removes entries from the front of the list up to and including the given handler, and
		// empties the list if the handler is absent. Example: [A, B, C] ending B leaves [C].
		if (handlersInBuild.isEmpty()) 
			return;
		Object test = null;
		for (Iterator it = handlersInBuild.iterator(); test != handler && it.hasNext();) {
			test = it.next();
			it.remove();
		}
	}

	private void saveMetaInformation() {
		// Nothing is written when no handler reported changes. Each of the three save steps logs
		// its own IOException, so one failure does not stop the others.
		if (modifiedHandlers.isEmpty()) return;
		ResourceSet set = WorkbenchResourceHelper.getResourceSet(buildProject);		
		Bundle wrdBundle = getWRDExtBundle();
		saveDocletLinkersMetaInformation(set, wrdBundle);
		saveDocletMetaInformation(set, wrdBundle);
		saveHandlerMetaInformation(set);
	}

	private void saveDocletLinkersMetaInformation(ResourceSet set,
			Bundle wrdBundle) {
		try {
			AnnotationUtil.INSTANCE.saveResourceToMetaLocation(ANNOTATION_LINKERS_RES_URI, this.buildProject, wrdBundle, set);
		}
		catch (IOException e) {
			Logger.getLogger().logError(e);
		}		
	}

	private void saveDocletMetaInformation(ResourceSet set, Bundle wrdBundle) {
		try {
			AnnotationUtil.INSTANCE.saveResourceToMetaLocation(ANNOTATION_RES_URI, this.buildProject, wrdBundle, set);
		}
		catch (IOException e) {
			Logger.getLogger().logError(e);
		}
	}

	private void saveHandlerMetaInformation(ResourceSet set) {
		for (int i = 0; i < modifiedHandlers.size(); i++) {
			DynamicModelAnnotationTagHandler handler = (DynamicModelAnnotationTagHandler)modifiedHandlers.get(i);
			try {
				// A failed save for one handler is logged and the loop goes on to the next
				// handler.
				handler.saveSymanticMetaInformation(this.buildProject, set);
			}
			catch (IOException e) {
				Logger.getLogger().logError(e);
			}
		}
	}

	void clean(IProject project) {
		// A project already cleaned in this cycle is skipped. buildProject is set because
		// removeMetaResources resolves URIs against it, and finally resets it to null.
		if (cleanedProjects.contains(project)) return;
		cleanedProjects.add(project);
		this.buildProject = project;
		try {
			preCleanHandlers(project);	
			deleteMetaInformation(project);
			removeMetaResources();
		}
		finally {
			this.buildProject = null;	
		}
	}

	/**
	 * Call pre-clean on all the registered handler.
	 * @param project
	 */
	private void preCleanHandlers(IProject project) {
		// For each handler, markers are removed first and then preClean runs; any exception from
		// preClean is logged so the remaining handlers still run.
		if (handlersMap.isEmpty()) return;
		for (Iterator it = handlersMap.values().iterator(); it.hasNext();) {
			DynamicModelAnnotationTagHandler handler = (DynamicModelAnnotationTagHandler)it.next();
			removeHandlerMarkers(handler, project);
			try {
				handler.preClean(project);
			}
			catch (Exception e) {
				Logger.getLogger().log(e);
			}
		}
	}

	private void removeHandlerMarkers(DynamicModelAnnotationTagHandler handler, IProject project) {
		String markerID = handler.getMarkerTypeID();
		// Skip the problem marker if ID is known to be the generic platform one.
		if (markerID == null || DynamicModelAnnotationTagHandler.ANNOT_PROB_MARKER.equals(markerID) )
			return; 
		try {
				// Deletes markers of the handler's own type on the project and all its members; a
				// CoreException is ignored so pre-clean still runs.
				project.deleteMarkers(markerID, true, IResource.DEPTH_INFINITE);
			}
			catch (CoreException e) {
				// Ignore
			}
	}

	private void removeMetaResources() {
		// Resources are only detached from the project's resource set here; nothing in this method
		// saves or writes them.
		ResourceSet set = WorkbenchResourceHelper.getResourceSet(buildProject);
		Bundle wrdBundle = getWRDExtBundle();	
		removeDocletLinkersMetaResource(set, wrdBundle);
		removeDocletMetaResource(set, wrdBundle);	
		removeHandlerMetaResource(set);
	}

	private void removeDocletLinkersMetaResource(ResourceSet set, Bundle wrdBundle) {
		removeResource(ANNOTATION_LINKERS_RES_URI, wrdBundle, set);
	}

	private void removeResource(URI resolved, ResourceSet set) {
		if (resolved == null)
			return;
		// Passing false means an unloaded resource is not loaded just to be removed; a null URI or
		// an absent resource leaves the set unchanged.
		Resource res = set.getResource(resolved, false);
		if (res != null) {
			set.getResources().remove(res);			
		}
	}

	private void removeResource(URI relative, Bundle bundle, ResourceSet set) {
		URI resolved = AnnotationUtil.INSTANCE.getMetaResolvedURI(relative, this.buildProject, bundle);
		removeResource(resolved, set);
	}

	private void removeDocletMetaResource(ResourceSet set, Bundle wrdBundle) {
		removeResource(ANNOTATION_RES_URI, wrdBundle, set);
	}


	private void removeHandlerMetaResource(ResourceSet set) {
		if (handlersMap.isEmpty()) return;
		for (Iterator it = handlersMap.values().iterator(); it.hasNext();) {
			DynamicModelAnnotationTagHandler handler = (DynamicModelAnnotationTagHandler)it.next();
			removeResource(handler.getMetaURI(), handler.getMetaBundle(), set);
		}
	}

	public Resource getAnnotationState(IProject project) throws IOException {
		// Resolves against the given project, not buildProject. Both the annotation and linker
		// resources are loaded or created, but only the annotation resource is returned.
		Bundle bundle = Platform.getBundle(WRDExtensionPlugin.PLUGIN_ID);
		Resource resource = AnnotationUtil.INSTANCE.getOrCreateMetaResource(
				ANNOTATION_RES_URI, project, bundle);
		AnnotationUtil.INSTANCE.getOrCreateMetaResource(
				ANNOTATION_LINKERS_RES_URI, project, bundle);
		return resource;
	}
}
