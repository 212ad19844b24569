package com.ibm.zcc.etools.wrd.extensions.dynamic.model;

import com.ibm.zcc.etools.wrd.extensions.transform.AnnotationModelTransformer;
import com.ibm.zcc.etools.wrd.extensions.transform.ModelContentHandler;
import com.ibm.zcc.etools.wrd.extensions.transform.ModelDependencyTracker;
import com.ibm.zcc.etools.wrd.extensions.util.AnnotationUtil;
import com.ibm.zcc.ws.rd.annotations.core.AnnotationTagHandler;
import com.ibm.zcc.ws.rd.annotations.core.FieldTagData;
import com.ibm.zcc.ws.rd.annotations.core.IAnnotationProcessor;
import com.ibm.zcc.ws.rd.annotations.core.MethodTagData;
import com.ibm.zcc.ws.rd.annotations.core.TagData;
import com.ibm.zcc.ws.rd.annotations.core.TagProcessingException;
import com.ibm.zcc.ws.rd.annotations.core.TypeTagData;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jem.util.logger.proxy.Logger;
import org.osgi.framework.Bundle;

/**
 * Base handler that mirrors annotation tags into a dynamic EMF model. Each compilation unit
 * becomes an EPackage and each type an EClass. Each tagged method or field becomes an EOperation
 * or EAttribute, with tag objects held in an EAnnotation under this handler's source.
 */
public abstract class DynamicModelAnnotationTagHandler implements AnnotationTagHandler {

	/*
	 * Inner Classes
	 */
	private final class Index {
		/**
		 * Position counter for a many feature within one java element. shouldIgnore marks a
		 * feature whose list was empty when first looked up.
		 */
		private int value = 0;
		private boolean shouldIgnore = false;

		public void increment() {
			value++;
		}
	}

	/*
	 * Static Fields
	 */
	private static final String CU_ID_PREFIX = "CU:";//$NON-NLS-1$
	protected static final String ANNOT_PROB_MARKER = "com.ibm.zcc.ws.rapiddeploy.annotations.core.AnnotationProblemMarker"; //$NON-NLS-1$

	/*
	 * Instance Fields
	 */
	private XMLResource resource;
	private ICompilationUnit currentCompilationUnit;
	private List allCompilationUnits;
	private Map tagFeatureIndexes;
	private IJavaElement currentJavaElement;
	private IProject currentProject;
	private IAnnotationProcessor annotationProcessor;
	private Map recorders;
	private Set annotatedCUs = new HashSet();
	private AnnotationModelTransformer transformer;
	private Collection modelDependencyTrackers;
	private boolean currentTagDataMarkersClear;
	private Bundle metaBundle;
	private Map filesRequiringCleanMap = new HashMap();

	/*
	 * Constructors
	 */
	/**
	 * Constructor for DynamicModelAnnotationTagHandler.
	 */
	public DynamicModelAnnotationTagHandler() {
		// Register this handler in the registry
		DynamicModelAnnotationTagHandlerRegistry.INSTANCE.registerHandler(this);
	}

	/**
	 * Prepares the handler for a build of the given project and starts recording
	 * annotation changes if an in-memory model is required.
	 * 
	 * @throws TagProcessingException 
	 * @see com.ibm.zcc.ws.rd.annotations.core.AnnotationTagHandler#beginBuild(com.ibm.zcc.ws.rd.annotations.core.IAnnotationProcessor,
	 *      org.eclipse.core.resources.IProject)
	 */
	public final void beginBuild(IAnnotationProcessor processor, IProject project)
		throws TagProcessingException {
		// Remember that we're getting called in this case
		DynamicModelAnnotationTagHandlerRegistry.INSTANCE.beginBuildCalled(this, project);
		currentProject = project;
		// Forces getResource to load this project's annotation state on first use.
		resource = null;
		annotationProcessor = processor;
		if (allCompilationUnits != null){
			allCompilationUnits.clear();
		}
		// Only units handled in this build count.
		annotatedCUs.clear();
		if(requiresInMemoryModel()){
			// Recording starts before proxies are resolved and before subclass setup, so changes
			// made there are recorded.
			getRecorder().beginRecording();
			if(shouldResolveAnnotationProxies()){
				resolveAnnotationProxies(project);
			}
		}
		doBeginBuild(processor, project);
	}
	//Default to false; subclasses may override
	protected boolean shouldResolveAnnotationProxies(){
		return false;
	}
	private void resolveAnnotationProxies(IProject project){
		try {
			AnnotationUtil.INSTANCE.resolveMetaResourceAnnotationProxiesOnLoad(getMetaURI(), project, getMetaBundle());
		} catch (IOException e) {
			Logger.getLogger().logError(e);	// $JL-EXC$
		}
	}

	/**
	 * Returns the change recorder for the current project.
	 */
	protected AnnotationChangeRecorder getRecorder() {
		return getRecorder(currentProject);
	}

	protected AnnotationChangeRecorder getRecorder(IProject project) {
		// Handlers without an in-memory model have no recorder.
		if(!requiresInMemoryModel()){
			return null;
		}
		AnnotationChangeRecorder recorder = getExistingRecorder(project);
		if (recorder == null) {
			recorder = new AnnotationChangeRecorder(getEAnnotationSource());
			if (recorders == null) {
				recorders = new HashMap();
			}
			recorders.put(project, recorder);
		}
		return recorder;
	}

	protected AnnotationChangeRecorder getExistingRecorder(IProject project) {
		if(recorders == null){
			return null;
		}
		return (AnnotationChangeRecorder) recorders.get(project);
	}
	
	/**
	 * Do whatever needs to be done at the beginning of a transaction.
	 */
	protected void doBeginBuild(IAnnotationProcessor processor, IProject project) {
		// do nothing by default
	}


	/**
	 * Do whatever needs to be done at the end of a transaction.
	 */
	public final void endBuild(IProject project) throws TagProcessingException{
		// Uses the project stored by beginBuild, not the argument.
		AnnotationChangeRecorder recorder = getExistingRecorder(currentProject);
		try {
			if (recorder != null) {
				// Deletions are worked out before recording ends so they are part of the recorded
				// changes. Any exception from here on is printed and not rethrown.
				updateForDeletedAnnotations();
				recorder.endRecording();
			} 
			doEndBuild(project);
		} catch (Exception e) {	//$ICJ-EXC$
			e.printStackTrace();
		}
		finally{
			// The registry is told of the end even after a failure, and the nested finally resets
			// state even if that call throws.
			try {
				DynamicModelAnnotationTagHandlerRegistry.INSTANCE.endBuildCalled(
						this,
						project);
				
			} finally {
				// Must run before currentProject is cleared, since it looks up the map by the
				// current project.
				clearFilesRequiringClean();
				if (allCompilationUnits != null) {
					allCompilationUnits.clear();
				}
				if(recorder != null){
					recorder.reset();
				}
				currentProject = null;
				resource = null;
			}
		}
	}
	private void clearFilesRequiringClean(){
		this.filesRequiringCleanMap.remove(getCurrentProject());
	}

	/**
	 * Do whatever needs to be done at the end of a transaction.
	 */
	protected void doEndBuild(IProject project) {
		// do nothing by default
	}

	/**
	 * Do whatever needs to be done at the beginning of a resource.
	 */
	public final void beginResource(IResource res) throws TagProcessingException{
		/*1) Cache current compilation unit
		 *2) Let subclasses set up for the resource if it exists
		 */
		cacheCurrentCompilationUnit(res);
		// The unit is cached even when the file is gone, so endBuild can remove annotations of
		// deleted files.
		if(res.exists()){
			doBeginResource(res);
		}
	}
	/**
	 * Returns the annotation state resource of the current project, loading it on first use.
	 */
	protected XMLResource getResource() {
		// Loaded lazily from the registry. On IOException the error is logged and null is
		// returned, and the next call tries again.
		if (resource == null) {
			try {
				resource = (XMLResource)DynamicModelAnnotationTagHandlerRegistry.INSTANCE.getAnnotationState(
					currentProject);
			} catch (IOException e) {
				Logger.getLogger().logError(e); //$JL-EXC$
			}
		}
		return resource;
	}
	private void cacheCurrentCompilationUnit(IResource res) {
		currentCompilationUnit = (ICompilationUnit)JavaCore.create(res);
		// JavaCore.create gives null for non-Java resources, which are not tracked.
		if (currentCompilationUnit != null) {
			if (allCompilationUnits == null) {
				allCompilationUnits = new ArrayList();
			}
			allCompilationUnits.add(currentCompilationUnit);
		}
	}

	/**
	 * Allow for setup to occur before we handle any tags in the current resource.
	 */
	protected void doBeginResource(IResource res) throws TagProcessingException {
		// do nothing by default
	}

	/**
	 * Lets subclasses finish the current resource, then clears the per-resource state.
	 */
	public final void endResource(IResource res) throws TagProcessingException {
		try{
			doEndResource(res);
		}finally{
			// Per-resource state is cleared even if the subclass throws, so tag positions never
			// carry over to the next resource.
			currentCompilationUnit = null;			
			currentJavaElement = null;
			if (tagFeatureIndexes != null) {
				tagFeatureIndexes.clear();
			}
		}
	}
	/**
	 * Updates the model for annotations removed from the processed compilation units.
	 */
	private void updateForDeletedAnnotations() {
		if (allCompilationUnits == null || allCompilationUnits.isEmpty()) {
			return;
		}

		for (int i = 0; i < allCompilationUnits.size(); i++) {
			updateForDeletedAnnotations((ICompilationUnit)allCompilationUnits.get(i));
		}
	}
	private void updateForDeletedAnnotations(ICompilationUnit cu) {
		// Units where at least one tag was handled this build keep what was visited, and the
		// recorder unsets the rest.
		if (annotatedCUs.contains(cu)) {
			unsetNonVisitedAnnotations(cu);
		} else {
			// A unit processed without any tag loses this handler's annotations. If the file no
			// longer exists, annotations of every source are removed.
			removeExistingAnnotations(cu, !cu.exists());
		}
	}
	private void removeExistingAnnotations(ICompilationUnit cu, boolean removeAll) {
		EPackage modelCU = getExistingCompilationUnitModel(cu);
		if (modelCU != null) {
			List javaClasses = modelCU.getEClassifiers();
			if(javaClasses.isEmpty()){
				return;
			}

			for (Iterator it = javaClasses.iterator(); it.hasNext();) {
				EClass javaClass = (EClass) it.next();
				removeExistingAnnotations(javaClass, removeAll);
				// Classes left with no attributes, operations or annotations are dropped, and the
				// unit's package goes too once it holds no classes.
				if (javaClass.getEAttributes().isEmpty()
					&& javaClass.getEOperations().isEmpty()
					&& javaClass.getEAnnotations().isEmpty()) {
					AnnotationUtil.INSTANCE.simplePreDelete(javaClass);
					it.remove();
				}
			}
			
			if (javaClasses.isEmpty()) {
				AnnotationUtil.INSTANCE.simplePreDelete(modelCU);
				getResource().getContents().remove(modelCU);
			}
		}
	}

	/**
	 * Unset any annotations present in the resource for the given compilation unit that 
	 * were not encountered in the most recent processing (they therefore represent deleted
	 * annotations).
	 */
	private void unsetNonVisitedAnnotations(ICompilationUnit cu) {
		EPackage modelCU = getExistingCompilationUnitModel(cu);
		if (modelCU != null) {
			List javaClasses = modelCU.getEClassifiers();
			AnnotationChangeRecorder rec = getRecorder();
			for (Iterator it = javaClasses.iterator(); it.hasNext();) {
				EClass javaClass = (EClass) it.next();
				rec.unsetNonVisitedAnnotations(javaClass);
				// Same pruning as for removed annotations: empty classes, then an empty unit
				// package, leave the resource.
				if (javaClass.getEAttributes().isEmpty()
					&& javaClass.getEOperations().isEmpty()
					&& javaClass.getEAnnotations().isEmpty()) {
					AnnotationUtil.INSTANCE.simplePreDelete(javaClass);
					it.remove();
				}
			}
			
			if (javaClasses.isEmpty()) {
				AnnotationUtil.INSTANCE.simplePreDelete(modelCU);
				getResource().getContents().remove(modelCU);
			}
		}
	}
	
	private void removeExistingAnnotations(EClass javaClass, boolean removeAll) {
		if(javaClass == null){
			return;
			
		}
		removeAnnotations(javaClass.getEStructuralFeatures(), removeAll);
		removeAnnotations(javaClass.getEOperations(), removeAll);
		removeAnnotations(javaClass, removeAll);
	}

	private void removeAnnotations(List modelElements, boolean removeAll){
		if(modelElements.isEmpty()){
			return;
		}
		for(Iterator it = modelElements.iterator(); it.hasNext();){
			EModelElement eObject = (EModelElement) it.next();
			removeAnnotations(eObject, removeAll);
			// An attribute or operation with no annotations left is deleted from its class.
			if(eObject.getEAnnotations().isEmpty()){
				AnnotationUtil.INSTANCE.simplePreDelete(eObject); 
				it.remove();
			}
		}
	}

	private void removeAnnotations(EModelElement modelElement, boolean removeAll) {
		
		if(removeAll){
			// A copy, since each annotation leaves the element's list as it is removed.
			List annotations = new ArrayList(modelElement.getEAnnotations());
			for(int i = 0; i < annotations.size(); i++) 
			{
				EAnnotation annotation = (EAnnotation) annotations.get(i);
				removeAnnotations(modelElement, annotation);
			}
		}else{
			EAnnotation eAnnotation = modelElement.getEAnnotation(getEAnnotationSource());
			removeAnnotations(modelElement, eAnnotation);
		}
	}

	private void removeAnnotations(EModelElement modelElement,
			EAnnotation eAnnotation) {
		if (eAnnotation != null) {
			// The recorder is told, and the old container cached, before removal, because
			// afterwards the annotation no longer knows its owner.
			getRecorder().add(eAnnotation);
			List annotations = modelElement.getEAnnotations();
			AnnotationUtil.INSTANCE.cacheOldContainer(eAnnotation);
			// Every descendant, not only direct children, is turned into a proxy.
			setChildProxies(eAnnotation);
			annotations.remove(eAnnotation);
		}
	}
	
	private void setChildProxies(EAnnotation annotation){
		if(annotation.getContents().isEmpty()){
			return;
		}
		TreeIterator iterator = annotation.eAllContents();
		AnnotationUtil util = AnnotationUtil.INSTANCE;
		while(iterator.hasNext()){
			EObject child = (EObject) iterator.next();
			util.simpleBecomeProxy(child);
		}
	}

	/**
	 * Do whatever needs to be done at the end of a resource.  
	 */
	protected void doEndResource(IResource res) throws TagProcessingException {
		// do nothing by default
	}

	/**
	 * 
	 * @see com.ibm.zcc.ws.rd.annotations.core.AnnotationTagHandler#handleTag(com.ibm.zcc.ws.rd.annotations.core.MethodTagData, org.eclipse.core.resources.IResource)
	 */
	public final void handleTag(MethodTagData methodTagData, IResource res) throws TagProcessingException {
			
		// Recorded even when no in-memory model is needed; getAnnotatedCUs exposes it.
		annotatedCUs.add(currentCompilationUnit);
		if(requiresInMemoryModel()){
			IMethod method = getExistingMethod(methodTagData);
			EOperation javaMethod = getOrCreateJavaMethod(method);
			
			javaElementToEAnnotation(javaMethod, method);
			// Scope 0 selects the method-level annotation class from the tag set's registration
			// options; types use 1 and fields use 2.
			tagToEAnnotation(javaMethod, methodTagData, res, 0);
		}
	}
	private IMethod getExistingMethod(MethodTagData methodTagData) {
		MethodDeclaration methodDeclaration = methodTagData.getMethodDeclaration(); 
		IJavaElement javaElement = null;
		try {
			javaElement = currentCompilationUnit.getElementAt(methodDeclaration.getStartPosition());
		} catch (JavaModelException e) {
			throw new WrappedException(e);
		}
		// Null when the element at the declaration's start is not a method.
		if (javaElement.getElementType() == IJavaElement.METHOD) {
			return (IMethod)javaElement;
		} else {
			return null;
		}
	}

	private EOperation getOrCreateJavaMethod(IMethod method) {
		EOperation javaMethod = null;
		EClass javaClass = getJavaClass(method.getDeclaringType());

		List methods = javaClass.getEOperations();
		String methodIdentifier = method.getHandleIdentifier();
		for (int i = 0; i < methods.size(); i++) {
			javaMethod = (EOperation) methods.get(i);
			if (hasEAnnotation(javaMethod, methodIdentifier)) {
				// We found a match
				break;
			}
			else {
				javaMethod = null;
			}
		}

		if (javaMethod == null) {
			javaMethod = EcoreFactory.eINSTANCE.createEOperation();
			javaMethod.setName(method.getElementName());
			javaClass.getEOperations().add(javaMethod);
		}
		return javaMethod;
	}

	/**
	 * 
	 * @see com.ibm.zcc.ws.rd.annotations.core.AnnotationTagHandler#handleTag(com.ibm.zcc.ws.rd.annotations.core.FieldTagData, org.eclipse.core.resources.IResource)
	 */
	public final void handleTag(FieldTagData fieldTagData, IResource res) throws TagProcessingException {
		annotatedCUs.add(currentCompilationUnit);
		if(requiresInMemoryModel()){
			IField field = getExistingField(fieldTagData);
			EAttribute eAttribute = getOrCreateJavaField(field);
			
			javaElementToEAnnotation(eAttribute, field);
			tagToEAnnotation(eAttribute, fieldTagData, res, 2);
		}
	}

	private EAttribute getOrCreateJavaField(IField field) {
		EAttribute eAttribute = null;
		EClass javaClass = getJavaClass(field.getDeclaringType());

		List attributes = javaClass.getEAttributes();
		String fieldIdentifier = field.getHandleIdentifier();
		for (int i = 0; i < attributes.size(); i++) {
			eAttribute = (EAttribute) attributes.get(i);
			if (hasEAnnotation(eAttribute, fieldIdentifier)) {
				// We found a match
				break;
			}
			else {
				eAttribute = null;
			}
		}

		if (eAttribute == null) {
			eAttribute = EcoreFactory.eINSTANCE.createEAttribute();
			javaClass.getEStructuralFeatures().add(eAttribute);
		}
		// The field's name is refreshed on every visit; operations are named only when created.
		eAttribute.setName(field.getElementName());
		return eAttribute;
	}

	private boolean hasEAnnotation(EModelElement modelElement, String javaIdentifier) {
		EAnnotation eAnnotation = modelElement.getEAnnotation(getEAnnotationSource());
		if (eAnnotation != null) {
			if (javaIdentifier.equals(eAnnotation.getDetails().get("id"))) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	private IField getExistingField(FieldTagData fieldTagData) {
		FieldDeclaration fieldDeclaration = fieldTagData.getFieldDeclaration();
		IJavaElement javaElement = null;
		try {
			javaElement = currentCompilationUnit.getElementAt(fieldDeclaration.getStartPosition());
		} catch (JavaModelException e) {
			throw new WrappedException(e);
		}
		// Null when the element at the declaration's start is not a field.
		if (javaElement.getElementType() == IJavaElement.FIELD) {
			return (IField)javaElement;
		} else {
			return null;
		}
	}

	/**
	 * 
	 * @see com.ibm.zcc.ws.rd.annotations.core.AnnotationTagHandler#handleTag(com.ibm.zcc.ws.rd.annotations.core.TypeTagData, org.eclipse.core.resources.IResource)
	 */
	public final void handleTag(TypeTagData typeTagData, IResource res) throws TagProcessingException {
		annotatedCUs.add(currentCompilationUnit);
		if(requiresInMemoryModel()){
			// The type is the element at the declaration's start, as for methods and fields, so a
			// member type is found too.
			IType type;
			try {
				type = (IType) currentCompilationUnit.getElementAt(typeTagData.getTypeDeclaration().getStartPosition());
			} catch (JavaModelException e) {
				throw new WrappedException(e);
			}
			EClass javaClass = getJavaClass(type);
			
			javaElementToEAnnotation(javaClass, type);
			tagToEAnnotation(javaClass, typeTagData, res, 1);
		}
	}

	protected void tagToEAnnotation(EObject container, TagData tagData,
		IResource res, int scope) throws TagProcessingException {
		String tagName = tagData.getName();
		// The tag set is the text before the last dot: "a.b.c" gives prefix "a.b" and name "c". A
		// name without a dot, or with only a leading dot, gets an empty prefix.
		int dot = tagName.lastIndexOf('.');
		String prefix = dot > 0 ? tagName.substring(0, dot) : ""; //$NON-NLS-1$
		tagName = tagName.substring(dot + 1);
		EPackage tagEPackage = getEPackageForTagName(prefix);

		EAnnotation eAnnotation = ((EModelElement) container).getEAnnotation(getEAnnotationSource());

		EObject annotationObject =
			getOrCreateAnnotationObject(eAnnotation, tagEPackage, tagName, scope);
		// The tag set has no annotation class for this scope.
		if (annotationObject == null) {
			return;
		}

		EStructuralFeature tagFeature = getFeatureForTagName(tagName, annotationObject, tagEPackage);
		if (tagFeature == null) {
			return;
		}

		if(validateTag(tagData)){
			//tag data validated
			EObject tagObject = getOrCreateTagObject(tagFeature, annotationObject, tagData);
			AnnotationUtil.INSTANCE.cacheDocletRange(eAnnotation, tagObject, tagData);
			updateTagObjectAttributes(tagObject, tagData);
		}
	}

	protected final boolean validateTag(TagData tagData) {
		boolean valid = false;
		// Tags that already have errors are neither validated nor stored. The flag is reset so the
		// first marker created for this tag deletes its old markers once.
		if (!tagData.hasErrors()) {
			currentTagDataMarkersClear = false;
			valid = doValidateTag(tagData);
		}
		return valid;

	}

	protected boolean doValidateTag(TagData tagData) {
		return true;
	}
	
	private EStructuralFeature getFeatureForTagName(String tagName, EObject owner, EPackage ePackage) {
		EStructuralFeature feature;
		EClass eClass = owner.eClass();
		ExtendedMetaData emd = ExtendedMetaData.INSTANCE;
		// Lookup order: attribute with no namespace, element with no namespace, then attribute and
		// element in the package's namespace. A null package falls back to the owner class's
		// package.
		feature = emd.getAttribute(eClass, null, tagName);
		if (feature == null) {
			feature = emd.getElement(eClass, null, tagName);
			if (feature == null) {
				if (ePackage == null) {
					ePackage = eClass.getEPackage();
				}
				feature = emd.getAttribute(eClass, ePackage.getNsURI(), tagName);
				if (feature == null) {
					feature = emd.getElement(eClass, ePackage.getNsURI(), tagName);
				}
			}
		}
		return feature;
	}

	private void updateTagObjectAttributes(EObject tagObject, TagData tagData) {
		if (tagData.isEmpty()) {
			return;
		}
		for (Iterator it = tagData.iterator(); it.hasNext();) {
			String attrName = (String) it.next();
			EStructuralFeature feature = getFeatureForTagName(attrName, tagObject, null);
			// Tag attributes with no matching feature are skipped silently.
			if (feature == null) {
				continue;
			}
			Object value = tagData.get(attrName);
			value = convertValueForTagObject(value, feature);
			// Many features get the value appended, while single ones are overwritten.
			if (feature.isMany()) {
				((List) tagObject.eGet(feature)).add(value);
			} else {
				tagObject.eSet(feature, value);
			}
		}
	}

	private Object convertValueForTagObject(Object value, EStructuralFeature feature) {
		EClassifier eType  = feature.getEType();
		EcorePackage ePack = EcorePackage.eINSTANCE;
		XMLTypePackage xPack = XMLTypePackage.eINSTANCE;
		if (eType == ePack.getEBoolean() || 
			eType == ePack.getEBooleanObject() || 
			eType == xPack.getBoolean() || 
			eType == xPack.getBooleanObject()) {
			
			// Tag values arrive as strings. Boolean.valueOf gives false for anything but "true" in
			// any case, Integer.valueOf throws NumberFormatException on non-numeric text, and an
			// unknown enum literal becomes null.
			value = Boolean.valueOf((String) value);
		}
		else if (eType == ePack.getEInt() || 
				 eType == ePack.getEIntegerObject() ||
				 eType == xPack.getInt() || 
				 eType == xPack.getIntObject()) {
			
			value = Integer.valueOf((String) value);
		}
		else if (eType == xPack.getInteger()) {
			// The XML schema integer type holds a BigInteger.
			value = new BigInteger((String) value);
		}
		else if (ePack.getEEnum().isInstance(eType)) {
			value = ((EEnum)eType).getEEnumLiteral((String)value);
			if (value != null) {
				value = ((EEnumLiteral)value).getInstance();
			}
		}
		return value;
	}
	/**
	 * Counts per feature within the current java element. The first call for a many feature
	 * returns 0 and each later call returns one more. Single-valued features always use position
	 * 0.
	 */
	private int getNextTagFeatureIndex(EStructuralFeature tagFeature) {
		if (tagFeature.isMany()) {
			Index currentIndex = null;
			if (tagFeatureIndexes == null) {
				tagFeatureIndexes = new HashMap();
			} else {
				currentIndex = (Index) tagFeatureIndexes.get(tagFeature);
			}
			if (currentIndex == null) {
				currentIndex = new Index();
				tagFeatureIndexes.put(tagFeature, currentIndex);
			} else {
				currentIndex.increment();
			}
			return currentIndex.value;
		} else {
			return 0;
		}
	}

	protected EObject getOrCreateTagObject(
		EStructuralFeature tagFeature,
		EObject annotationObject,
		TagData tagData) {
		EObject tagObject;
		if (tagFeature == null) {
			return null;
		}

		EClass tagClass;
		
		tagObject = getExistingTagObject(annotationObject,tagFeature, tagData);
		if (tagObject == null) {
			tagClass = (EClass) tagFeature.getEType();
			tagObject = tagClass.getEPackage().getEFactoryInstance().create(tagClass);
			if (tagFeature.isMany()) {
				((List) annotationObject.eGet(tagFeature)).add(tagObject);
			} else {
				annotationObject.eSet(tagFeature, tagObject);
			}
		}
		return tagObject;
	}
	/**
	 * Returns the existing tag object held by the containment feature, or null if there is
	 * none. A found object is touched in the recorder.
	 */
	protected EObject getExistingTagObject(EObject annotationObject,
		EStructuralFeature containmentFeature, TagData data) {

		EObject existing = null;
		if (containmentFeature.isMany()) {
			existing = getExistingTagObjectFromManyFeature(annotationObject,containmentFeature, data);
		} else {
			existing = (EObject) annotationObject.eGet(containmentFeature);
		}
		if (existing != null) {
			// The found object is reported to the recorder so it counts as reached in this build.
			getRecorder().touch(existing);
		}
		return existing;
	}

	/**
	 * Finds the existing tag object in a many feature, either by the unique structural
	 * feature's value or by the position of the tag.
	 */
	protected EObject getExistingTagObjectFromManyFeature(
		EObject annotationObject,
		EStructuralFeature containmentFeature,
		TagData data) {
		List list = (List) annotationObject.eGet(containmentFeature);

		// An empty list means no object of this feature existed before this element was processed.
		// The feature is then marked, and every later lookup for it on the same element returns
		// null instead of matching objects created in this pass by position.
		if (list.isEmpty()) {
			ignoreFeaturePositions(containmentFeature);
			return null;
		}else if(shouldIgnoreFeaturePositions(containmentFeature)){
			return null;
		}

		EStructuralFeature uniqueSF =
			getUniqueStructuralFeature(containmentFeature.getEType(), data);
		if (uniqueSF == null) {
			// Without a unique feature, the nth tag of this feature on the current element maps to
			// the nth existing object. With three existing objects, positions 0, 1 and 2 reuse
			// them, and a fourth tag gets null, so a new object is created.
			int index = getNextTagFeatureIndex(containmentFeature);
			if (list.size() > index) {
				return (EObject) list.get(index);
			} else {
				return null;
			}
		} else if (list.isEmpty() == false) {
			String attributeName = ExtendedMetaData.INSTANCE.getName(uniqueSF);
			Object tagValue = data.get(attributeName);
			// The tag value is converted to the feature's type before comparing, so a tag value
			// "3" equals a stored Integer 3.
			tagValue = convertValueForTagObject(tagValue, uniqueSF);
			for (int i = 0; i < list.size(); i++) {
				EObject eObject = (EObject) list.get(i);
				Object eObjValue = eObject.eGet(uniqueSF);

				if (eObjValue == tagValue //if both are null or the same object 
					|| (eObjValue != null && eObjValue.equals(tagValue))) { //OR equivalent values
					return eObject;
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Marks the feature so that its existing objects are not matched by position.
	 */
	private void ignoreFeaturePositions(EStructuralFeature aFeature) {
		if(this.tagFeatureIndexes == null){
			tagFeatureIndexes = new HashMap();
		}
		Index ignoreIndex = new Index();
		ignoreIndex.shouldIgnore = true;
		tagFeatureIndexes.put(aFeature, ignoreIndex);	
	} 
	/**
	 * Returns true if existing objects of the feature should not be matched by position.
	 */
	private boolean shouldIgnoreFeaturePositions(EStructuralFeature aFeature) {
		if(tagFeatureIndexes == null){
			return false;
		}
		Index index = (Index)tagFeatureIndexes.get(aFeature);
		return index == null ? false : index.shouldIgnore;
		
	} 
	protected EStructuralFeature getUniqueStructuralFeature(EClassifier type, TagData data) 
	{
		return getUniqueStructuralFeature(type);
	}
	
	protected EStructuralFeature getUniqueStructuralFeature(EClassifier docletType) {
		return null;
	}
	/**
	 * Looks up the annotation EClass for the given scope in the tag EPackage and returns
	 * the instance of it held in the eAnnotation's contents, creating and adding one if
	 * there is none.
	 * 
	 * @param eAnnotation The EAnnotation to put this object in.
	 * @param tagEPackage The EPackage where the model class is defined.
	 * @param tagName The tag name, without the tag set name.
	 * @param scope The scope of the object - this determines the name of the class
	 *  that is looked up.
	 * @return The EObject in the EAnnotation, or null if no class exists for the scope.
	 */
	protected EObject getOrCreateAnnotationObject(EAnnotation eAnnotation, EPackage tagEPackage, String tagName, int scope) {
		DynamicModelTagSetRegistrationOptions options = getOptions(tagEPackage);		
		EClass annotationClass = (EClass)tagEPackage.getEClassifier(options.getTypeName( scope));
		if (annotationClass == null) {
			return null;
		}

		// Only the first object of this class in the annotation's contents is used, so there is at
		// most one per class.
		EObject annotationObject = (EObject) EcoreUtil.getObjectByType(eAnnotation.getContents(), annotationClass);
		if (annotationObject == null) {
			annotationObject = tagEPackage.getEFactoryInstance().create(annotationClass);
			eAnnotation.getContents().add(annotationObject);
		}

		return annotationObject;
	}

	/**
	 * Return the namespace uri that is the identifier for the owner of this extension.
	 */
	protected abstract String getEAnnotationSource();

	private DynamicModelTagSetRegistrationOptions getOptions(EPackage tagEPackage){
		return DynamicModelTagRegistationManager.INSTANCE.getOptions(tagEPackage);
	}

	/**
	 * Default implementation calls the registry and returns an EPackage for the given
	 * tagName; Subclasses should override with unique logic.
	 */
	protected EPackage getEPackageForTagName(String tagName) {
		if(tagName == null){
			return null;
		}
		
		return DynamicModelTagRegistationManager.INSTANCE.getEPackage(tagName);
	}

	/**
	 * Ensures the model element has an EAnnotation for this handler's source whose
	 * detail includes the java element's handle id.
	 */
	protected void javaElementToEAnnotation(EObject container, IJavaElement javaElement) throws TagProcessingException {
		// Clear the map that indexes many features by first tag name
		if (currentJavaElement == null || !(currentJavaElement.equals(javaElement))) {
			// Positions restart when the tags move to another java element, since each element
			// owns its own tag objects.
			currentJavaElement = javaElement;
			if (tagFeatureIndexes != null) {
				tagFeatureIndexes.clear();
			}
		}
		//Only create the annotation if it doesn't exist
		EModelElement modelElement = (EModelElement) container; 
		EAnnotation eAnnotation = modelElement.getEAnnotation(getEAnnotationSource());
		if(eAnnotation == null){
			eAnnotation = createEAnnotation(modelElement);
		}
		getRecorder().add(eAnnotation);
		EMap details = eAnnotation.getDetails();
		// The id detail is rewritten on every visit with the current handle identifier.
		// hasEAnnotation matches on it when looking up existing operations and attributes.
		details.put("id", javaElement.getHandleIdentifier()); //$NON-NLS-1$
	}
	private EAnnotation createEAnnotation(EModelElement modelElement){
		EAnnotation eAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
		eAnnotation.setSource(getEAnnotationSource());
		modelElement.getEAnnotations().add(eAnnotation);
		return eAnnotation;
	}

	/**
	 * Register the EPackage defining a set of tags that the receiver is
	 * concerned with handling.
	 */
	protected void registerTagEPackage(EPackage ePackage) {
		registerTags(new DynamicModelTagSetRegistrationOptions(ePackage));
	}

	/**
	 * Register the EPackage defining a set of legal tags that the receiver
	 * is interested in handling.
	 * 
	 * @see DynamicModelTagSetRegistrationOptions
	 */
	protected void registerTags(DynamicModelTagSetRegistrationOptions options) {
		DynamicModelTagRegistationManager.INSTANCE.registerTags(options, this);
	}

	protected EClass getJavaClassFromTypeName(String simpleName) {
		IType type = currentCompilationUnit.getType(simpleName);
		return getJavaClass(type);
	}

	protected EClass getJavaClass(IType type) {
		if (type == null) {
			return null;
		}

		// The id is the project name, a slash and the fully qualified type name, e.g.
		// "app/com.x.Foo". It is set as the XMI id, so getEObject finds the class on later builds.
		String id = computeID(type);
		EClass javaClass = getExistingJavaClass(id);
		if (javaClass == null) {
			javaClass = EcoreFactory.eINSTANCE.createEClass();
			javaClass.setName(type.getFullyQualifiedName());

			getResource().setID(javaClass, id);

			cacheJavaClass(javaClass, type);
		}
		return javaClass;
	}

	private String computeID(IType type) {
		StringBuffer b = new StringBuffer();
		appendTypeID(type, b);
		return b.toString();
	}

	private void appendTypeID(IType type, StringBuffer b) {
		appendTypeID(type.getFullyQualifiedName(), type.getJavaProject(), b);
	}

	private void appendTypeID(String qualifiedName, IJavaProject javaProject, StringBuffer b) {
		b.append(javaProject.getElementName());
		b.append('/');
		b.append(qualifiedName);
	}

	private String computeID(ICompilationUnit cu) {
		StringBuffer b = new StringBuffer();
		// The prefix keeps a unit's id apart from its primary type's id, which is built from the
		// same name: "CU:app/com.x.Foo" versus "app/com.x.Foo".
		b.append(CU_ID_PREFIX);
		appendTypeID(cu, b);
		return b.toString();
	}

	private void appendTypeID(ICompilationUnit cu, StringBuffer b) {
		IType type = cu.findPrimaryType();
		if (type != null) {
			appendTypeID(type, b);
		} else {
			// Without a primary type, the name is rebuilt from the unit's java element parents.
			appendTypeID(computeQualifiedName(cu), cu.getJavaProject(), b);
		}
	}

	private String computeQualifiedName(ICompilationUnit cu) {
		List segments = new ArrayList();
		IJavaElement o = cu;
		// Collects names from the unit up to, but not including, the package fragment root.
		// Package "com.x" and unit "Foo.java" give "com.x.Foo".
		while (o.getElementType() != IJavaElement.PACKAGE_FRAGMENT_ROOT) {
			String name = o.getElementName();
			if (o.getElementType() == IJavaElement.COMPILATION_UNIT) {
				// Everything from the first dot of the file name on is dropped.
				int index = name.indexOf('.');
				if (index > 0) {
					name = name.substring(0, index);
				}
			}
			segments.add(0, name);
			o = o.getParent();
		}

		StringBuffer b = new StringBuffer();
		for (Iterator it = segments.iterator(); it.hasNext();) {
			String seg = (String) it.next();
			b.append(seg);
			if (it.hasNext()) {
				b.append('.');
			}
		}
		return b.toString();
	}

	/**
	 * Adds the java class to the EPackage representing the type's compilation unit,
	 * creating that EPackage in the resource if needed.
	 */
	private void cacheJavaClass(EClass javaClass, IType type) {
		ICompilationUnit cu = type.getCompilationUnit();
		String cuID = computeID(cu);
		EPackage modelCU = (EPackage) getResource().getEObject(cuID);
		if (modelCU == null) {
			// Each unit's EPackage is top-level content of the resource, found again by its CU id.
			modelCU = EcoreFactory.eINSTANCE.createEPackage();
			modelCU.setName(cu.getElementName());
			XMLResource res = getResource();
			res.getContents().add(modelCU);
			res.setID(modelCU, cuID);
		}
		modelCU.getEClassifiers().add(javaClass);
	}

	/**
	 * Returns the EPackage representing the given compilation unit, or null if there is none.
	 */
	private EPackage getExistingCompilationUnitModel(ICompilationUnit cu) {
		if (cu == null) {
			return null;
		} else {
			String id = computeID(cu);
			return id == null ? null : (EPackage) getResource().getEObject(id);
		}
	}
	private EClass getExistingJavaClass(String id) {
		return getExistingJavaClassFromID(id);
	}

	/**
	 * Returns the java class with the given id from the resource.
	 */
	private EClass getExistingJavaClassFromID(String id) {
		return (EClass) getResource().getEObject(id);
	}

	/**
	 * Returns the compilation unit currently being processed.
	 */
	protected ICompilationUnit getCompilationUnit() {
		return currentCompilationUnit;
	}

	/**
	 * Present all model values to the provided handler for processing. Nothing is done if
	 * no compilation units were processed. The model is always transformed en masse
	 * (the entire model, i.e. all files).
	 */
	protected void transformAll(ModelContentHandler handler){
		if (allCompilationUnits == null || allCompilationUnits.isEmpty()) {
			return;
		}
		// The transformer is created once and reused by later builds.
		if(this.transformer == null){
			// A null marker id is passed when the subclass keeps the shared default marker type.
			String markerId = hasUniqueMarkerTypeID() ? getMarkerTypeID() : null;
			this.transformer = new AnnotationModelTransformer(markerId); 
		}
		handler.setDependencyModelTrackers(modelDependencyTrackers);
		transformer.transform(getRecorder(), handler); 
	}
	private boolean hasUniqueMarkerTypeID(){
		return !ANNOT_PROB_MARKER.equals(getMarkerTypeID());
	}
	public IProject getCurrentProject() {
		return currentProject;
	}

	public IAnnotationProcessor getAnnotationProcessor() {
		return annotationProcessor;
	}
	
	/**
	 * Return true if the recorder of the current project has recorded any changes to the
	 * model annotations.
	 */
	protected boolean hasAnyChanges(){
		AnnotationChangeRecorder recorder = getExistingRecorder(currentProject);
		if (recorder != null && recorder.hasAnyChanges() ) {
			return true;
		}
		return false;
	}
	
	protected Set getAnnotatedCUs(){
		if(this.annotatedCUs == null){
			return Collections.EMPTY_SET;
		}
		return this.annotatedCUs;
	}
	
	/**
	 * If false, then the model will not be available on an annotation tag handler.
	 * Default implementation returns true.
	 */
	protected boolean requiresInMemoryModel(){
		return true;
	}
	
	protected void createErrorMarker(TagData tagData, String message){
		// Old markers of this type are deleted only before the first new marker after validation
		// starts, so several messages on one tag all remain.
		if(!currentTagDataMarkersClear){
			AnnotationUtil.INSTANCE.deleteMarkers(
				getMarkerTypeID(), tagData);
			currentTagDataMarkersClear = true;
		}
		tagData.addErr(message);
	}
	
	protected void createWarningMarker(TagData tagData, String message){
		if(!currentTagDataMarkersClear){
			AnnotationUtil.INSTANCE.deleteMarkers(
				getMarkerTypeID(), tagData);
			currentTagDataMarkersClear = true;
		}
		tagData.addWarning(message);
	}
	
	protected String getMarkerTypeID(){
		return ANNOT_PROB_MARKER;
	}
	
	public void registerModelDependencyTracker(ModelDependencyTracker tracker){
		if(tracker == null){
			return;
		}
		
		// Null and duplicate trackers are ignored.
		if(modelDependencyTrackers == null){
			modelDependencyTrackers = new ArrayList();
			modelDependencyTrackers.add(tracker);
		}else if(!modelDependencyTrackers.contains(tracker)){
			modelDependencyTrackers.add(tracker);			
		}
	}
	
	public void saveSymanticMetaInformation(IProject project, ResourceSet set)throws IOException{
		URI uri = getMetaURI();
		if(uri != null){
			AnnotationUtil.INSTANCE.saveResourceToMetaLocation(uri,
				project, getMetaBundle(), set);
		}
	}
	protected abstract URI getMetaURI();
	protected final Bundle getMetaBundle(){
		if(metaBundle == null){
			String bundleName = getMetaBundleName();
			// The bundle is cached once found. With no bundle name, null is returned and the
			// lookup repeats on every call.
			if(bundleName != null){
				metaBundle = Platform.getBundle(bundleName);
			}
		}
		return metaBundle;
	}
	protected abstract String getMetaBundleName();

	public void clean(IProject project) throws TagProcessingException {
		DynamicModelAnnotationTagHandlerRegistry.INSTANCE.clean(project);
	}

	public void deleteMetaInformation(IProject project) {
		if(requiresInMemoryModel()){
			AnnotationUtil.INSTANCE.deleteAllMetaInformation(
				project, getMetaBundle());
			// The recorder is dropped with the meta information, so the next getRecorder call
			// creates a fresh one.
			discardRecorder(project);
		}
	}
	
	private void discardRecorder(IProject project){
		if(recorders != null){		
			recorders.remove(project);
		}
	}
	
	public void preClean(IProject project) {
		
	}
	
	public void generatedResourceDeleted(IFile generatedFile, IResource parentResource) {
		// Recorded under the parent's project; endBuild drops the set of the current project.
		this.getOrCreateFilesRequiringClean(parentResource.getProject()).add(parentResource);
	}
	
	private Collection getOrCreateFilesRequiringClean(IProject project){
		Collection col = (Collection)filesRequiringCleanMap.get(project);
		if(col == null){
			col = new HashSet();
			this.filesRequiringCleanMap.put(project, col);
		}
		return col;
	}
	protected Collection getFilesRequiringClean(){
		Collection col = (Collection)filesRequiringCleanMap.get(this.getCurrentProject());
		if(col == null){
			// An immutable empty list when nothing was recorded.
			col = Collections.EMPTY_LIST;
		}
		return col;
	}
	protected IType[] getJavaTypes(IFile file){
		IJavaElement element = JavaCore.create(file);
		// Null when the file is not a compilation unit or its types cannot be read.
		if(element != null && element.getElementType() == IJavaElement.COMPILATION_UNIT){
			try {
				return ((ICompilationUnit) element).getTypes();
			} catch (JavaModelException e) {
				Logger.getLogger().log(e);
				return null;
			}
		}else{
			return null;
		}
	}
	/**
	 * Returns the projects whose annotation information the given project should consume.
	 * 
	 * Default returns empty list.
	 */
	public List getInterrestedProjects(IProject project){
		return Collections.EMPTY_LIST;
	}
	
	public boolean isInterrestedProject(IProject project){
		return false;
	}
}
