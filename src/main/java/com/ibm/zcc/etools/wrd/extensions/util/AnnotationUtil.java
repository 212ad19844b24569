package com.ibm.zcc.etools.wrd.extensions.util;

import com.ibm.zcc.etools.wrd.extensions.WRDExtensionPlugin;
import com.ibm.zcc.etools.wrd.extensions.dynamic.model.DynamicModelAnnotationTagHandlerRegistry;
import com.ibm.zcc.etools.wrd.extensions.dynamic.model.PlatformURLMetaPluginConnection;
import com.ibm.zcc.etools.wrd.model.extensions.WRDExtensionsFactory;
import com.ibm.zcc.etools.wrd.model.extensions.WsEMFLinker;
import com.ibm.zcc.ws.rd.annotations.core.TagData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jem.util.emf.workbench.ProjectUtilities;
import org.eclipse.jem.util.logger.proxy.Logger;
import org.eclipse.wst.common.internal.emf.utilities.ExtendedEcoreUtil;
import org.eclipse.wst.common.internal.emf.utilities.IDUtil;
import org.eclipse.wst.common.internal.emfworkbench.WorkbenchResourceHelper;
import org.osgi.framework.Bundle;

/**
 * 
 * Utility for dealing with EAnnotations and the Annotation models
 * 
 */
public class AnnotationUtil {

	/**
	 * Detail keys are the doclet's URI fragment plus one of these suffixes, for example
	 * "<fragment>_RANGE".
	 */
	private static final String MARKER_SUFFIX = "_MARKER"; //$NON-NLS-1$
	private static final String RANGE_SUFFIX = "_RANGE"; //$NON-NLS-1$

	/**
	 * Shared instance; the protected constructor still allows subclasses.
	 */
	public final static AnnotationUtil INSTANCE = new AnnotationUtil();

	/**
	 * This is the EMF adapter key used for the adapter that links Annotation models to their Java source.
	 */
	public static final String ANNOTATION_TO_MODEL_ADAPTER_KEY = "ANNOTATION_TO_MODEL_ADAPTER_KEY"; //$NON-NLS-1$

	/**
	 * This is the key for the adapter that retains the old parent object reference for an annotation object
	 * when deleting it.
	 */
	public static final String ANNOTATION_OLD_CONTAINER_ADAPTER_KEY = "ANNOTATION_OLD_CONTAINER_KEY"; //$NON-NLS-1$

	/**
	 * Adapter used to retain the old parent object reference for an annotation object when deleting it.
	 */
	private class OldContainerInfo extends AdapterImpl {
		private EObject oldContainer;

		/**
		 * The container is captured when the adapter is created, and the adapter attaches itself.
		 * EcoreUtil.getExistingAdapter returns the first match, so if cacheOldContainer runs more
		 * than once, the earliest container is the one reported.
		 */
		OldContainerInfo(EObject annotationObject) {
			this.oldContainer = annotationObject.eContainer();
			annotationObject.eAdapters().add(this);
		}

		/**
		 * Matching on this key is what lets getOldContainer find the adapter through
		 * EcoreUtil.getExistingAdapter.
		 */
		public boolean isAdapterForType(Object anObject) {
			return ANNOTATION_OLD_CONTAINER_ADAPTER_KEY.equals(anObject);
		}

		EObject getOldContainer() {
			return oldContainer;
		}
	}

	protected AnnotationUtil() {
		super();
	}

	/**
	 * @param docletObject
	 * @return Java Element ID, if it exists. Null otherwise
	 */
	public String getJavaElementIDFromDoclet(EObject docletObject) {
		EAnnotation ea = getEAnnotationFromDoclet(docletObject);
		return getJavaElementIDFromAnnotation(ea);
	}

	private String getJavaElementIDFromAnnotation(EAnnotation eAnnotation) {
		if (eAnnotation == null)
			return null;
		// The "id" detail holds a Java element handle identifier, which JavaCore.create turns back
		// into an element.
		return eAnnotation.getDetails().get(JAVA_IDENTIFIER);
	}

	/**
	 * @param javaClass
	 * @return Java element, if it exists. Null otherwise
	 */
	public IJavaElement getJavaElement(EModelElement javaClass, String annotationID) {
		String id = getJavaElementIDFromClass(javaClass, annotationID);
		// JavaCore.create gives a handle, which may refer to an element that does not exist.
		return id == null ? null : JavaCore.create(id);
	}

	/**
	 * @param javaClass
	 * @return Java Element ID from Java Class, if it exists. Null otherwise
	 */
	private String getJavaElementIDFromClass(EModelElement javaClass, String annotationID) {
		EAnnotation ea = javaClass.getEAnnotation(annotationID);
		return getJavaElementIDFromAnnotation(ea);
	}

	/**
	 * @param docletObject
	 * @return EAnnotation contained (somewhere upward in the hierarchy, eventually) by a doclet print object, if exists. Null otherwise.
	 */
	private EAnnotation getEAnnotationFromDoclet(EObject docletObject) {
		return (EAnnotation) getContainerFromDoclet(docletObject, EcorePackage.eINSTANCE.getEAnnotation());

	}

	/**
	 * @param docletObject
	 * @param containerType
	 * @return ancestor object in hierarchy. Null otherwise
	 */
	private EObject getContainerFromDoclet(EObject docletObject, EClass containerType) {
		if (docletObject == null)
			return null;
		EObject retVal = docletObject;
		// go up until do not find what is being looked for, or find what you want
		while (retVal != null && retVal.eClass() != containerType)
			retVal = getExistingOrOldContainer(retVal);
		return retVal;
	}

	/**
	 * @param annotationObject
	 *            the object to get the parent of.
	 * @return The object's container, or its old container if the container was recently removed. Null otherwise.
	 */
	public EObject getExistingOrOldContainer(EObject annotationObject) {
		if (annotationObject == null)
			return null;
		EObject retVal = annotationObject.eContainer();
		if (retVal == null) {
			retVal = getOldContainer(annotationObject);
		}
		return retVal;
	}

	/**
	 * @param annotationObject
	 * @return The object's old container if the container was recently removed. Null otherwise.
	 */
	private EObject getOldContainer(EObject annotationObject) {
		OldContainerInfo oldInfo = (OldContainerInfo) EcoreUtil.getExistingAdapter(annotationObject,
				ANNOTATION_OLD_CONTAINER_ADAPTER_KEY);
		if (oldInfo != null)
			return oldInfo.getOldContainer();
		else
			return null;
	}

	/**
	 * Deletes an object, including cleaning up annotations links, popup markers, etc.
	 * 
	 * @param modelObject
	 */
	public void delete(EObject modelObject) {
		// The order matters: preDelete needs the object still in its resource and container to
		// record the proxy URI and the old container. After doDelete both are null, and preDelete
		// would return false.
		if (preDelete(modelObject))
			doDelete(modelObject);
	}

	/**
	 * Part 1 of deleting a model object. This step breaks any annotation object links to modelObject and marks
	 * modelObject with an adapter that retains the old container object reference, needed to update popup markers, etc.
	 * 
	 * @param modelObject
	 *            The model object in an annotation object hierarchy that we need to "delete"
	 * @return True if successful. False otherwise.
	 */
	public boolean preDelete(EObject modelObject) {
		if (modelObject == null)
			return false;
		Resource res = modelObject.eResource();
		if (res == null)
			return false;
		// Becoming a proxy comes before caching the container; cacheOldContainer records nothing
		// once eContainer is null.
		ExtendedEcoreUtil.becomeProxy(modelObject, res);
		cacheOldContainer(modelObject);
		return true;
	}

	/**
	 * Part 1 of deleting an annotation object. This step breaks any referencing annotation object links to
	 * annotationObject and marks annotationObject with an adapter that retains the old container object reference,
	 * needed to update popup markers, etc. and to disengage the EMF proxy link to the annotation object doclet syntax.
	 * 
	 * @param annotationObject
	 *            The annotation object that we need to "delete"
	 * @return True if successful. False otherwise.
	 */
	public boolean simplePreDelete(EObject annotationObject) {
		// The object is left in its container; only the proxy URI and the old container are
		// recorded.
		if (simpleBecomeProxy(annotationObject)) {
			cacheOldContainer(annotationObject);
			return true;
		}
		return false;
	}

	/**
	 * change object to a proxy
	 * 
	 * @param annotationObject
	 * @return False if the object is null or not in a resource. True otherwise
	 */
	public boolean simpleBecomeProxy(EObject annotationObject) {
		if (annotationObject == null)
			return false;
		Resource res = annotationObject.eResource();
		if (res == null)
			return false;
		String id = res.getURIFragment(annotationObject);
		if (id != null) {
			((InternalEObject) annotationObject).eSetProxyURI(res.getURI().appendFragment(id));
			if (res instanceof XMLResource) {
				((XMLResource) res).getIDToEObjectMap().remove(id);
				((XMLResource) res).getEObjectToIDMap().remove(annotationObject);
			}
		}
		return true;
	}

	/**
	 * remove object from its container
	 * 
	 * @param modelObject
	 */
	private void doDelete(EObject modelObject) {
		EObject container = modelObject.eContainer();
		if (container == null)
			return;
		EStructuralFeature sf = modelObject.eContainingFeature();
		// Many-valued features lose the element from the list; single-valued ones are unset.
		if (sf.isMany()) {
			((List) container.eGet(sf)).remove(modelObject);
		} else
			container.eUnset(sf);
	}

	/**
	 * @param docletObject
	 * @return Java Class from Java Docket object, if it exists. Null otherwise
	 */
	public EClass getJavaClassFromDoclet(EObject docletObject) {
		return (EClass) getContainerFromDoclet(docletObject, EcorePackage.eINSTANCE.getEClass());
	}

	/**
	 * @param docletObject
	 * @return Java Resource from Java Docket object, if it exists. Null otherwise
	 */
	public IResource getResourceFromDoclet(EObject docletObject) {
		IJavaElement updateJE = getJavaElementFromDoclet(docletObject);
		try {
			// Only an element that exists yields a resource; a JavaModelException is ignored and
			// gives null.
			return (updateJE == null || !updateJE.exists()) ? null : updateJE.getUnderlyingResource();
		} catch (JavaModelException jme) {
		}
		return null;
	}

	/**
	 * @param docletObject
	 * @return Java File from Java Docket object, if it exists. Null otherwise
	 */
	public IFile getFileFromDoclet(EObject docletObject) {
		IJavaElement updateJE = getJavaElementFromDoclet(docletObject);
		try {
			// Unlike getResourceFromDoclet, the element is not checked for existence.
			return updateJE == null ? null : (IFile) updateJE.getUnderlyingResource();
		} catch (JavaModelException jme) {
			Logger.getLogger().logError(jme);
		}
		return null;
	}

	/**
	 * @param docletObject
	 * @return Java Element from Java Docket object, if it exists. Null otherwise
	 */
	public IJavaElement getJavaElementFromDoclet(EObject docletObject) {
		String id = getJavaElementIDFromDoclet(docletObject);
		return id == null ? null : JavaCore.create(id);
	}

	/**
	 * @param docletObject
	 * @param modelObject
	 */
	public void linkDomains(EObject docletObject, EObject modelObject) {
		if ((docletObject == null) || (modelObject == null))
			return;
		// The linker is taken from the model object, or created there, and the doclet is added to
		// its left side.
		WsEMFLinker linker = WRDExtensionsFactory.eINSTANCE.getOrCreateRightLinker(modelObject,
				ANNOTATION_TO_MODEL_ADAPTER_KEY);

		linker.getLeftDomain().add(docletObject);
		cacheLinker(linker);
	}

	/**
	 * @param docletObject
	 * @param modelObject
	 * @param createID
	 */
	public void linkDomains(EObject docletObject, EObject modelObject, boolean createID) {
		// The ID is assigned before linking, so the model object has one when the linker is
		// stored.
		if (createID)
			IDUtil.assignID(modelObject);
		linkDomains(docletObject, modelObject);
	}

	/**
	 * Re-link doclet object that is linked to the oldModelObject, to the new ModelObject. This is used to re-link
	 * annotations to model objects that are replaced, rather than modified.
	 * 
	 * @param docletObject
	 * @param oldModelObject
	 * @param newModelObject
	 */
	public void linkDomains(EObject docletObject, EObject oldModelObject, EObject newModelObject) {
		if ((docletObject == null) || (oldModelObject == null) || (newModelObject == null)) {
			return;
		}

		// The doclet leaves the linker of oldModelObject, then joins the linker of newModelObject.
		List oldDocletObjects = getDocletObjects(oldModelObject);
		if (oldDocletObjects != null) {
			oldDocletObjects.remove(docletObject);
		}
		linkDomains(docletObject, newModelObject);
	}

	/**
	 * @param linker
	 */
	private void cacheLinker(WsEMFLinker linker) {
		// nothing to do if it is already cached
		if (linker.eResource() != null)
			return;
		IProject proj = getProject(linker.getRightDomain());
		if (proj != null) {
			try {
				Resource res = getOrCreateMetaResource(
						DynamicModelAnnotationTagHandlerRegistry.ANNOTATION_LINKERS_RES_URI, proj,
						WRDExtensionPlugin.getDefault().getBundle());
				res.getContents().add(linker);
			} catch (IOException e) {
				Logger.getLogger().logError(e);
			}
		}
	}

	/**
	 * @param modelObject
	 * @return A list of annotation doclet objects that are linked to a given model object. Null if none exists
	 */
	public List getDocletObjects(EObject modelObject) {
		WsEMFLinker linker = (WsEMFLinker) EcoreUtil.getExistingAdapter(modelObject, ANNOTATION_TO_MODEL_ADAPTER_KEY);

		return linker == null ? null : linker.getLeftDomain();
	}

	/**
	 * @param docletObject
	 * @return A model object linked to a given doclet objects. Null if none exists
	 */
	public EObject getModelObject(EObject docletObject) {
		WsEMFLinker linker = (WsEMFLinker) EcoreUtil.getExistingAdapter(docletObject, ANNOTATION_TO_MODEL_ADAPTER_KEY);
		return linker == null ? null : linker.getRightDomain();
	}

	/**
	 * @param key
	 * @return true if any eannotation with given key exists in any of the model elements of the java class. False otherwise.
	 */
	public boolean hasAnyEAnnotationsForDoclet(EClass javaClass, String key) {
		if (javaClass == null)
			return false;
		// Checks the class, its operations and its attributes only; references and other features
		// are not examined.
		if (!hasEAnnotation(javaClass, key) && !hasEAnnotation(javaClass.getEOperations(), key)
				&& !hasEAnnotation(javaClass.getEAttributes(), key)) {
			return false;
		}
		return true;
	}

	private boolean hasEAnnotation(EList modelElements, String key) {
		if (modelElements.isEmpty())
			return false;
		for (int i = 0; i < modelElements.size(); i++) {
			EModelElement me = (EModelElement) modelElements.get(i);
			if (hasEAnnotation(me, key))
				return true;
		}
		return false;
	}

	private boolean hasEAnnotation(EModelElement me, String key) {
		if (me.getEAnnotation(key) != null)
			return true;
		return false;
	}

	/**
	 * Save position information (start and end offsets) inside details of the eAnnotation
	 * 
	 * @param eAnnotation
	 * @param docletObject
	 * @param tagData
	 */
	public void cacheDocletRange(EAnnotation eAnnotation, EObject docletObject, TagData tagData) {
		if ((docletObject == null) || (eAnnotation == null))
			return;
		// Stores the range as "start-end", for example 120-145; both readers split on the first
		// '-', so the start offset is expected to be non-negative.
		String range = tagData.getTagStart() + "-" + tagData.getTagEnd();
		String key = getEAnnotationDetailsRangeKey(docletObject);
		if (key == null)
			return;
		eAnnotation.getDetails().put(key, range);
	}

	private String getEAnnotationDetailsRangeKey(EObject docletObject) {
		String key = getURIFragment(docletObject);
		if (key != null)
			key = key + RANGE_SUFFIX;
		return key;
	}

	private String getEAnnotationDetailsMarkerKey(EObject docletObject) {
		String key = getURIFragment(docletObject);
		if (key != null)
			key = key + MARKER_SUFFIX;
		return key;
	}

	private String getURIFragment(EObject docletObject) {
		// A proxy made by becomeProxy or simpleBecomeProxy keeps the fragment it had before in its
		// proxy URI. Reading it from there keeps the _RANGE and _MARKER keys equal to the ones
		// written before deletion.
		if (docletObject.eIsProxy()) {
			URI proxyURI = ((InternalEObject) docletObject).eProxyURI();
			return proxyURI.fragment();
		}
		Resource res = docletObject.eResource();
		if (res != null) {
			return res.getURIFragment(docletObject);
		}
		return null;
	}

	public final static String SOURCE_LINE_NUMBER = "line"; //$NON-NLS-1$
	public final static String JAVA_IDENTIFIER = "id"; //$NON-NLS-1$

	public void createDocletErrorMarker(String markerID, String message, EObject docletObject) {
		createDocletProblemMarker(markerID, IMarker.SEVERITY_ERROR, message, docletObject);
	}

	public void createDocletWarningMarker(String markerID, String message, EObject docletObject) {
		createDocletProblemMarker(markerID, IMarker.SEVERITY_WARNING, message, docletObject);
	}

	public void createDocletInfoMarker(String markerID, String message, EObject docletObject) {
		createDocletProblemMarker(markerID, IMarker.SEVERITY_INFO, message, docletObject);
	}

	public void createProblemMarker(String markerID, int severity, String message, TagData tagData) {
		createDocletProblemMarker(markerID, severity, message, tagData.getResource(), tagData.getTagStart(), tagData
				.getTagEnd());
	}

	/**
	 * @param markerID
	 * @param severity
	 * @param message
	 * @param docletObject
	 */
	private void createDocletProblemMarker(String markerID, int severity, String message, EObject docletObject) {
		if ((docletObject == null) || (message == null))
			return;
		IResource resourceFile = getResourceFromDoclet(docletObject);
		if (resourceFile == null)
			return;
		EAnnotation annotation = getEAnnotationFromDoclet(docletObject);
		if (annotation == null)
			return;
		Object objectKey = getEAnnotationDetailsRangeKey(docletObject);
		// get the marker position information that was previously saved
		// inside the annotation details
		String range = annotation.getDetails().get(objectKey);
		// Without a range saved by cacheDocletRange, no marker is created.
		if (range == null)
			return;
		int index = range.indexOf('-');
		int start = Integer.parseInt(range.substring(0, index));
		int end = Integer.parseInt(range.substring(index + 1));
		// create a problem marker at the position of the annotation doclet
		IMarker marker = createDocletProblemMarker(markerID, severity, message, resourceFile, start, end);
		// The marker ID is recorded so deleteMarkers can later remove it by ID rather than by
		// position.
		cacheMarkerID(marker, docletObject, annotation);
	}

	private void cacheMarkerID(IMarker marker, EObject docletObject, EAnnotation annotation) {
		if ((marker == null) || (annotation == null))
			return;
		String key = getEAnnotationDetailsMarkerKey(docletObject);
		if (key == null)
			return;
		String markersString = getEncodedMarkerIDs(key, annotation);
		markersString = appendMarkerID(markersString, marker);
		annotation.getDetails().put(key, markersString);
	}

	private String appendMarkerID(String markersString, IMarker marker) {
		// IDs are kept space-separated under the _MARKER key, for example "17" after the first
		// marker and "17 42" after the second.
		String encodedMarkerID = Long.toString(marker.getId());
		if (markersString == null)
			return encodedMarkerID;
		StringBuffer b = new StringBuffer(markersString);
		b.append(' ').append(encodedMarkerID);
		return b.toString();
	}

	/**
	 * remove error marker at the position of the given doclet object
	 * 
	 * @param docletObject
	 */
	public void deleteMarkers(String markerID, EObject docletObject) {
		// skip objects whose eClass is from the ecore model
		if ((docletObject == null) || (docletObject.eClass().getEPackage() == EcorePackage.eINSTANCE)) {
			return;
		}
		IResource resourceFile = getResourceFromDoclet(docletObject);
		if (resourceFile == null)
			return;
		EAnnotation annotation = getEAnnotationFromDoclet(docletObject);
		if (annotation == null)
			return;
		String key = getEAnnotationDetailsMarkerKey(docletObject);
		String markerIDs = getEncodedMarkerIDs(key, annotation);
		boolean deleteUsingRange = markerIDs == null;
		if (!deleteUsingRange) {
			// The stored ID list is dropped whatever the outcome. If any ID failed, markers are
			// also removed by their saved start offset.
			deleteUsingRange = !deleteMarkersFromIDs(markerIDs, resourceFile) ;
			annotation.getDetails().removeKey(key);
		}
		if (deleteUsingRange) {
			key = getEAnnotationDetailsRangeKey(docletObject);
			if (key == null)
				return;
			// use the old position information that was previously saved
			// inside the annotation details
			String range = annotation.getDetails().get(key);
			if (range == null)
				return;
			int index = range.indexOf('-');
			int start = Integer.parseInt(range.substring(0, index));
			// Only the start of the saved range is used to find markers.
			deleteMarkers(markerID, resourceFile, start);
		}
	}

	private boolean deleteMarkersFromIDs(String markerIDs, IResource resourceFile) {
		boolean result = true;
		StringTokenizer tok = new StringTokenizer(markerIDs);
		while (tok.hasMoreTokens()) {
			String id = tok.nextToken();
			// The non-short-circuit &= tries every ID even after one fails; the result is false if
			// any marker was missing or could not be deleted.
			result &= deleteMarkerFromID(id, resourceFile);
		}
		return result;
	}

	private boolean deleteMarkerFromID(String id, IResource resourceFile) {
		Long longId = Long.valueOf(id);
		try {
			IMarker marker = resourceFile.findMarker(longId.longValue());
			if (marker == null)
				return false;
			marker.delete();
		} catch (CoreException e) {
			Logger.getLogger().log(e);
			return false;
		}
		return true;
	}

	/**
	 * @param key
	 * @param annotation
	 * @return encoded markers string from details
	 */
	private String getEncodedMarkerIDs(String key, EAnnotation annotation) {
		return key == null ? null : annotation.getDetails().get(key);
	}

	/**
	 * @param markerID
	 * @param severity
	 * @param message
	 * @param resourceFile
	 * @param start
	 * @param end
	 * @return the created marker, or null if it could not be created
	 */
	private IMarker createDocletProblemMarker(String markerID, int severity, String message, IResource resourceFile,
			int start, int end) {
		IMarker m;
		try {
			m = resourceFile.createMarker(markerID);
			m.setAttribute(IMarker.CHAR_START, start);
			m.setAttribute(IMarker.CHAR_END, end);
			m.setAttribute(IMarker.MESSAGE, message);
			m.setAttribute(IMarker.SEVERITY, severity);
		} catch (CoreException e) {
			Logger.getLogger().logError(e);
			return null;
		}
		return m;
	}

	/**
	 * @param markerID
	 * @param resourceFile
	 * @param start
	 */
	private void deleteMarkers(String markerID, IResource resourceFile, int start) {
		// use CHAR_START property to locate the original annotation doclet
		// object
		IMarker[] markers = null;
		try {
			markers = resourceFile.findMarkers(markerID, false, IResource.DEPTH_ZERO);
		} catch (CoreException e) {
			Logger.getLogger().logError(e);
		}
		if (markers != null) {
			// check all markers at the point where the doclet was before it was
			// removed
			for (int i = 0; i < markers.length; i++) {
				IMarker marker = markers[i];
				try {
					// Only CHAR_START is compared, and only markers of exactly markerID on this
					// resource itself, with no subtypes and no children.
					if (start == ((Integer) marker.getAttribute(IMarker.CHAR_START)).intValue()) {
						// if the new position is the same as the old position,
						// it is ok to
						// remove the marker
						marker.delete();
					}
				} catch (CoreException e) {
					// if marker is not found - it is fine
				}
			}
		}
	}

	/**
	 * @param annotationObject
	 */
	public void cacheOldContainer(EObject annotationObject) {
		// Objects without a container get no adapter, since there is nothing to remember.
		if ((annotationObject == null) || (annotationObject.eContainer() == null))
			return;
		new OldContainerInfo(annotationObject);
	}

	/**
	 * Convert string from camel case to word separated form
	 * 
	 * @param identifier
	 * @return String
	 */
	public String toUpperCaseWordSplit(String identifier) {
		if (identifier == null || identifier.length() == 0) {
			// Null or empty input gives "".
			return ""; //$NON-NLS-1$
		} else {
			// For example, "beanName" becomes "BEAN_NAME", "URLPath" becomes "URL_PATH" and
			// "my_field" becomes "MY_FIELD".
			return format(identifier, '_').toUpperCase();
		}
	}

	/**
	 * Format a source name into another name. Try to decompose name into words (part of the name that starts with
	 * upper-case character), if traditional java naming convention is used (first letter is lower case) If that fails,
	 * or if the name does not contain an upper-case character, remove any existing separator from the string
	 * 
	 * @param sourceName
	 * @param separator
	 * @return String
	 */
	private String format(final String sourceName, final char separator) {
		List parsedName = new ArrayList();
		if (sourceName.length() != 0)
			parsedName.addAll(parseName(sourceName, '_'));
		StringBuffer result = new StringBuffer();
		Iterator nameIter = parsedName.iterator();
		while (nameIter.hasNext()) {
			String nameComponent = (String) nameIter.next();
			result.append(nameComponent);
			// only stick a separator between words if the word length is > 1
			if (nameIter.hasNext() && (nameComponent.length() > 1))
				result.append(separator);
		}
		// If every parsed word is empty, as for "_", the input is returned unchanged.
		return result.length() != 0 ? result.toString() : sourceName;
	}

	/**
	 * Get name components (words), that are seperated by the separator character if it exist, otherwise if they begin
	 * with an upper-case character
	 * 
	 * @param sourceName
	 * @param sourceSeparator
	 * @return List of words in sourceName
	 */
	private List parseName(final String sourceName, final char sourceSeparator) {
		List result = new ArrayList();
		StringBuffer currentWord = new StringBuffer();
		final int length = sourceName.length();
		boolean lastIsLower = false;
		for (int index = 0; index < length; index++) {
			char curChar = sourceName.charAt(index);
			// A word break comes at an upper-case letter, at the separator, or at a digit that
			// does not follow a lower-case letter. A digit after a lower-case letter stays in the
			// current word, so "item2Name" gives "item2" and "Name".
			if (Character.isUpperCase(curChar) || (!lastIsLower && Character.isDigit(curChar))
					|| (curChar == sourceSeparator)) {
				// if we just found the beginning of a new word, then add the
				// old one on the list
				if (lastIsLower || (curChar == sourceSeparator)) {
					result.add(currentWord.toString());
					currentWord = new StringBuffer();
				}
				lastIsLower = false;
			} else if (!lastIsLower) {
				// On the first lower-case letter after two or more capitals, the last capital
				// starts the new word. For "URLPath" the buffer "URLP" becomes the word "URL", and
				// "P" carries into "Path".
				int currentWordLength = currentWord.length();
				if (currentWordLength > 1) {
					char lastChar = currentWord.charAt(--currentWordLength);
					currentWord.setLength(currentWordLength);
					result.add(currentWord.toString());
					currentWord = new StringBuffer();
					currentWord.append(lastChar);
				}
				lastIsLower = true;
			} else {
				lastIsLower = true;
			}
			if (curChar != sourceSeparator) {
				currentWord.append(curChar);
			}
		}
		result.add(currentWord.toString());
		return result;
	}

	/**
	 * @param modelObject
	 * @return true if the object has a container or an old container
	 */
	public boolean canGenerate(EObject modelObject) {
		if (getExistingOrOldContainer(modelObject) != null)
			return true;
		return false;
	}

	/**
	 * @param eObject
	 * @return the project of the resource holding the object's root container
	 */
	public IProject getProject(EObject eObject) {
		if (eObject == null)
			return null;
		Resource res = getResource(eObject);
		return ProjectUtilities.getProject(res);
	}

	/**
	 * @param eObject
	 * @return the resource of the object's root container, or null
	 */
	private Resource getResource(EObject eObject) {
		EObject root = getRootContainer(eObject);
		if (root != null)
			return root.eResource();
		return null;
	}

	/**
	 * @param eObject
	 * @return the topmost existing or old container of the object
	 */
	private EObject getRootContainer(EObject eObject) {
		// Climbs through old containers too, so a removed object still finds its resource and
		// project.
		EObject current = eObject;
		EObject root = null;
		while (current != null) {
			root = current;
			current = getExistingOrOldContainer(root);
		}
		return root;
	}

	/**
	 * @param uri
	 * @param project
	 * @param bundle
	 * @return A resource at the given uri inside the project's meta code area Create a resource if it does not exist.
	 * @throws IOException
	 */
	public Resource getOrCreateMetaResource(URI uri, IProject project, Bundle bundle) throws IOException {
		if (project == null || uri == null)
			return null;
		ResourceSet rs = WorkbenchResourceHelper.getResourceSet(project);
		if (rs == null)
			return null;
		URI resolvedURI = getMetaResolvedURI(uri, project, bundle);
		Resource resource = WorkbenchResourceHelper.getExistingOrCreateResource(resolvedURI, rs);
		loadResourceIfNecessary(resource);
		return resource;
	}

	/**
	 * Loads the resource at the given uri inside the project's meta code area, if not yet loaded, and resolves its
	 * proxies to the annotation resource.
	 * 
	 * @param uri
	 * @param project
	 * @param bundle
	 * @throws IOException
	 */
	public void resolveMetaResourceAnnotationProxiesOnLoad(URI uri, IProject project, Bundle bundle) throws IOException {
		if (project == null || uri == null)
			return;
		ResourceSet rs = WorkbenchResourceHelper.getResourceSet(project);
		if (rs == null)
			return;
		URI resolvedURI = getMetaResolvedURI(uri, project, bundle);
		Resource resource = WorkbenchResourceHelper.getExistingOrCreateResource(resolvedURI, rs);
		// Proxies are resolved only when this call did the load; a resource already loaded is left
		// as it is.
		if (loadResourceIfNecessary(resource)) {
			resolveAnnotationProxies(resource);
		}
	}

	private void resolveAnnotationProxies(Resource resource) {
		String annotationFileName = DynamicModelAnnotationTagHandlerRegistry.ANNOTATION_RES_URI.lastSegment();
		List topLevels = resource.getContents();
		int size = topLevels.size();
		for (int i = 0; i < size; i++) {
			EObject eObject = (EObject) topLevels.get(i);
			resolveAnnotationProxies((InternalEObject) eObject, annotationFileName);
		}
	}

	private void resolveAnnotationProxies(InternalEObject eObject, String annotationResourceName) {
		if (eObject == null)
			return;
		resolveNonContainedAnnotationProxies(eObject, annotationResourceName);
		resolveContainedAnnotationProxies(eObject, annotationResourceName);
	}

	private void resolveNonContainedAnnotationProxies(InternalEObject eObject, String annotationResourceName) {
		List references = eObject.eClass().getEAllReferences();
		for (int i = 0; i < references.size(); i++) {
			EReference reference = (EReference) references.get(i);
			// Only cross-references are examined, and eGet with resolve false reads the stored
			// value without resolving it.
			if (!reference.isContainment() && !reference.isContainer() && eObject.eIsSet(reference)) {
				Object value = eObject.eGet(reference, false);
				if (value != null) {
					if (reference.isMany()) {
						if (!((List) value).isEmpty()) {
							// Only the first element decides for a many-valued reference; if it is
							// a proxy into the annotation resource, the whole list is resolved.
							// basicGet reads it without resolving it.
							InternalEObject proxy = (InternalEObject) ((InternalEList) value).basicGet(0);
							if (shouldResolve(proxy, annotationResourceName)) {
								// iterating the list resolves each proxy
								Iterator iter = ((Collection) value).iterator();
								while (iter.hasNext()) {
									iter.next();
								}
							}
						}
					} else {
						if (shouldResolve((InternalEObject) value, annotationResourceName)) {
							// The resolving get replaces the proxy with the loaded object.
							eObject.eGet(reference);
						}
					}
				}
			}
		}
	}

	private void resolveContainedAnnotationProxies(InternalEObject eObject, String annotationResourceName) {
		List contained = eObject.eContents();
		for (int i = 0; i < contained.size(); i++) {
			InternalEObject obj = (InternalEObject) contained.get(i);
			resolveAnnotationProxies(obj, annotationResourceName);
		}
	}

	private boolean shouldResolve(InternalEObject eObject, String annotationResourceName) {
		if (!eObject.eIsProxy())
			return false;
		// Matched by the last segment of the URI, the file name only, not by the full URI.
		if (annotationResourceName.equals(eObject.eProxyURI().lastSegment()))
			return true;
		return false;
	}

	/**
	 * @param resource
	 * @return true if the resource was loaded by this call
	 * @throws IOException
	 */
	private boolean loadResourceIfNecessary(Resource resource) throws IOException {
		if (resource == null || resource.isLoaded())
			return false;
		try {
			PlatformURLMetaPluginConnection.startup();
			resource.load(null);
		} catch (FileNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * @param uri
	 * @return the uri resolved against the bundle's meta location for the project if it is relative
	 */
	public URI getMetaResolvedURI(URI uri, IProject project, Bundle bundle) {
		// A relative URI resolves under the bundle's meta area for the project. For bundle "a.b",
		// project "P" and "linkers.xmi" this gives "platform:/meta/a.b/P/linkers.xmi". An absolute
		// URI is returned unchanged, and a relative one with a null bundle gives null.
		if ((uri != null) && (uri.isRelative())) {
			if (bundle == null)
				return null;
			StringBuffer b = populateStateLocation(project, bundle, true);
			b.append(uri.toString());
			return URI.createURI(b.toString());
		}
		return uri;
	}

	private StringBuffer populateStateLocation(IProject project, Bundle bundle, boolean usePlatformURL) {
		if (bundle == null)
			return null;
		StringBuffer b = new StringBuffer();
		if (usePlatformURL) {
			b.append("platform:/meta/"); //$NON-NLS-1$
			b.append(bundle.getSymbolicName());
		} else
			b.append(Platform.getStateLocation(bundle).toString());
		b.append('/');
		b.append(project.getName());
		b.append('/');
		return b;
	}

	public void deleteAllMetaInformation(IProject project, Bundle pluginBundle) {
		StringBuffer b = populateStateLocation(project, pluginBundle, false);
		if (b != null) {
			File dir = new File(b.toString());
			if (dir == null)
				return;
			// Only direct children are removed. File.delete fails on a non-empty subdirectory, and
			// the folder itself is removed only if it ends up empty.
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
			dir.delete();
		}
	}

	public IType getJavaType(IJavaElement annotatedElement) {
		IType type = null;
		// Returns null for anything other than a type, method or field.
		switch (annotatedElement.getElementType()) {
		case IJavaElement.TYPE:
			type = (IType) annotatedElement;
			break;
		case IJavaElement.METHOD:
		case IJavaElement.FIELD:
			type = ((IMember) annotatedElement).getDeclaringType();
			break;
		// annotations not allowed on anything other than those above
		case IJavaElement.PACKAGE_FRAGMENT:
			break;
		case IJavaElement.LOCAL_VARIABLE:
			break;
		}
		return type;
	}

	/**
	 * Returns the simple class name of the given doclet object
	 * 
	 * @param docletObject
	 * @return String
	 */
	public String getAnnotationJavaClassQualifiedName(EObject docletObject) {
		EClass eClass = getJavaClassFromDoclet(docletObject);
		// Returns the EClass simple name, not a qualified one.
		return eClass == null ? null : eClass.getName();
	}

	/**
	 * @param uri
	 * @param project
	 * @param bundle
	 * @param resourceSet
	 * @throws IOException
	 */
	public void saveResourceToMetaLocation(URI uri, IProject project, Bundle bundle, ResourceSet resourceSet)
			throws IOException {
		if (project == null || uri == null || bundle == null)
			return;
		URI resolvedURI = getMetaResolvedURI(uri, project, bundle);
		// Passing false looks the resource up without loading it, so it must already be in the
		// resource set.
		Resource res = resourceSet.getResource(resolvedURI, false);
		if (res == null) {
			throw new IOException("Failed to find resource to save with uri " + resolvedURI);
		}
		res.save(getMetaSaveOptions());
	}

	private Map saveMetaOptions;

	private Map getMetaSaveOptions() {
		// Created once and shared by every save from this instance.
		if (saveMetaOptions == null) {
			saveMetaOptions = new HashMap();
			// References to objects that are no longer in any resource are dropped on save instead
			// of failing it.
			saveMetaOptions.put(XMLResource.OPTION_PROCESS_DANGLING_HREF, XMLResource.OPTION_PROCESS_DANGLING_HREF_DISCARD);
		}
		return saveMetaOptions;
	}

	/**
	 * @param markerID
	 * @param tagData
	 */
	public void deleteMarkers(String markerID, TagData tagData) {
		// Deletes by start offset only, using the tag's source file.
		deleteMarkers(markerID, tagData.getSourceFile(), tagData.getTagStart());
	}

	/**
	 * @param inSpacedStr
	 * @return the whitespace separated tokens of the string
	 */
	public String[] parseStringToArray(String inSpacedStr) {
		if (inSpacedStr == null)
			return new String[0];
		StringTokenizer tok = new StringTokenizer(inSpacedStr);
		String[] result = new String[tok.countTokens()];
		int i = 0;
		while (tok.hasMoreTokens()) {
			result[i] = tok.nextToken();
			i++;
		}
		return result;
	}

	/**
	 * @param inSpacedStr
	 * @return the whitespace separated tokens of the string
	 */
	public List parseStringToList(String inSpacedStr) {
		if (inSpacedStr == null)
			return Collections.EMPTY_LIST;
		StringTokenizer tok = new StringTokenizer(inSpacedStr);
		List result = new ArrayList(tok.countTokens());
		while (tok.hasMoreTokens()) {
			result.add(tok.nextToken());
		}
		return result;
	}

}
