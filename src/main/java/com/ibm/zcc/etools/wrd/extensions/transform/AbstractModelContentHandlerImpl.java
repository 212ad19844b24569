/*
 * Base for handlers that turn changed model objects into other model objects during a transformer
 * run. doSwitch and processUpdatedFeatures are final gates: each rejects objects whose EClass
 * package is not in the interesting set, refreshes the current Java class, then passes the object
 * to a subclass hook. startModel has to come first, since it stores the transformer and clears
 * each dependency tracker. Subclasses record results through markNew, markDirty and
 * markForDeletion, which fill the dirty and deleted sets and forward a NEW, MODIFY or DELETE flag
 * to every tracker; the filtered getters read those sets back by exact class.
 */
package com.ibm.zcc.etools.wrd.extensions.transform;

import com.ibm.zcc.etools.wrd.extensions.util.AnnotationUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.XMLResource;

public abstract class AbstractModelContentHandlerImpl implements ModelContentHandler {

	protected AnnotationModelTransformer transformer;
	
	/**
	 * Holds the last flag passed to setState, such as ADD_STATE, DELETE_STATE or UPDATE_STATE,
	 * which the transformer sets before each phase.
	 */
	protected int state;
	
	protected IProject project;
	
	/**
	 * Java class found for the last accepted object; it is replaced only when a new object maps to
	 * a different class.
	 */
	protected EClass currentClass;
	
	protected Set interestingPackages;
	
	protected Collection dependencyModelTrackers;

	/**
	 * Both sets are created lazily on first use, and nothing in this class empties them.
	 */
	private Set dirtyModelObjects;
	
	private Set deletedModelObjects;
	
	public AbstractModelContentHandlerImpl(IProject project) {
		this.project = project;
		// Called from the constructor, so a subclass implementation runs before the subclass's own
		// field initializers.
		interestingPackages = this.getInitialInterestingPackages();
	}
	
	protected abstract Set getInitialInterestingPackages();


	public final Object doSwitch(EObject theEObject) {
		if( !checkInterestingAndSetCurrentClass(theEObject) ) {
			return null;
		}
		return delegatedDoSwitch(theEObject);
	}
	
	public final void processUpdatedFeatures(EObject eObject, List featureChanges) {
		// The check runs first, so the current class may already be updated when an empty change
		// list then causes an early return.
		if( !checkInterestingAndSetCurrentClass(eObject) || featureChanges.isEmpty() ) {
			return;
		}
		doProcessUpdatedFeatures(eObject,featureChanges);
	}
	
	protected abstract void doProcessUpdatedFeatures(EObject eObject, List featureChanges);

	/**
	 * Answer whether the object belongs to an interesting package; if so, update the current class.
	 */
	protected boolean checkInterestingAndSetCurrentClass(EObject theEObject) {
		// A null object, or one from a package outside the set, is rejected without touching
		// currentClass.
		if( theEObject == null || !interestingPackages.contains( theEObject.eClass().getEPackage() )) {
			return false;
		}
		EClass javaClass = AnnotationUtil.INSTANCE.getJavaClassFromDoclet( theEObject );
		// Compared by identity, so the overridable setCurrentClass runs only when the class
		// changes; a null Java class after a non-null one also counts as a change.
		if( javaClass != this.currentClass ) {
			setCurrentClass(javaClass);
		}
		return true;
	}

	protected void setCurrentClass(EClass javaClass) {
		this.currentClass = javaClass;
	}
	
	protected abstract Object delegatedDoSwitch(EObject theEObject);
	
	/****************************************************************/
	/* CONFIGURATION AND LIFECYCLE OPERATIONS FOR MODEL HANDLER     */
	/****************************************************************/
	
	public void setState(int stateFlag) {
		this.state = stateFlag;
	}
	
	public void startModel(AnnotationModelTransformer aTransformer) {
		transformer = aTransformer;
		clearDependencyTrackers();
	}
	
	/**
	 * Each entry is cast to ModelDependencyTracker, so the collection given to
	 * setDependencyModelTrackers must hold only that type.
	 */
	private void clearDependencyTrackers() {
		if( dependencyModelTrackers == null || dependencyModelTrackers.isEmpty() ) {
			return;
		}
		Iterator it = this.dependencyModelTrackers.iterator();
		while( it.hasNext() ) {
			ModelDependencyTracker tracker = (ModelDependencyTracker)it.next();
			tracker.clear();
		}
	}

	public void endModel() {
		// By default, this is a no-op
	}
	
	public Set getDirtyModelObjects() {
		return dirtyModelObjects == null ? Collections.EMPTY_SET : dirtyModelObjects;
	}
	
	public Set getDeletedModelObjects() {
		return deletedModelObjects == null ? Collections.EMPTY_SET : deletedModelObjects;
	}
	
	protected boolean isDeleted(EObject modelObject) {
		if( deletedModelObjects == null ) {
			return false;
		}
		if( deletedModelObjects.contains(modelObject) ) {
			return true;
		}
		return false;
	}
	
	protected void markDirty(EObject aModelObject) {
		if( aModelObject == null )
			return;
		// Records the object before notifying trackers with MODIFY_FLAG; a null object is dropped
		// silently.
		doMarkDirty(aModelObject);
		notifyDependencyTrackers(ModelDependencyTracker.MODIFY_FLAG,aModelObject);
	}
	
	private void doMarkDirty(EObject aModelObject) {
		if( dirtyModelObjects == null ) {
			dirtyModelObjects = new HashSet();
		}
		dirtyModelObjects.add( aModelObject );		
	}
	
	/**
	 * Works like markDirty but reports NEW_FLAG, so a new object is also counted as dirty.
	 */
	protected void markNew(EObject modelObject) {
		doMarkDirty(modelObject);
		notifyDependencyTrackers(ModelDependencyTracker.NEW_FLAG,modelObject);
	}
	
	protected void markForDeletion(EObject modelObject) {
		if( modelObject == null )
			return;
		if( deletedModelObjects == null ) {
			deletedModelObjects = new HashSet();
		}
		// A second deletion of the same object is a no-op: its id is removed and the trackers hear
		// DELETE_FLAG only once.
		if( !deletedModelObjects.contains(modelObject) ) {
			deletedModelObjects.add(modelObject);
			setID(null,modelObject);
			notifyDependencyTrackers(ModelDependencyTracker.DELETE_FLAG,modelObject);
		}
	}
	
	private void notifyDependencyTrackers(int flag, EObject modelObject) {
		if( dependencyModelTrackers == null || dependencyModelTrackers.isEmpty() ) {
			return;
		}
		Iterator it = this.dependencyModelTrackers.iterator();
		while( it.hasNext() ) {
			ModelDependencyTracker tracker = (ModelDependencyTracker)it.next();
			tracker.modelChanged(flag,modelObject);
		}
	}
	
	/**
	 * Set the id of the object in its resource; a <code>null</code> id removes the existing id.
	 */
	protected void setID(String id, EObject eObject) {
		// The cast expects an XMLResource; an object that is in no resource is skipped.
		XMLResource eResource = (XMLResource)eObject.eResource();
		if( eResource == null ) {
			return;
		}
		if( id != null ) {
			eResource.setID(eObject,id);
		}else {
			// The id is read before the object-to-id entry is removed, so the reverse id-to-object
			// entry can be removed as well.
			String idValue = eResource.getID(eObject);
			eResource.getEObjectToIDMap().remove(eObject);
			if( idValue != null ) {
				eResource.getIDToEObjectMap().remove(idValue);
			}
		}		
	}

	protected abstract String getIDValue(EObject eObject);
	
	public void setDependencyModelTrackers(Collection trackers) {
		this.dependencyModelTrackers = trackers;
	}
	
	public int getState() {
		return state;
	}

	protected Set getFilteredDeletedModelObjects(EClass aClass) {
		return getFilteredObjects(deletedModelObjects, aClass);
	}
	
	protected Set getFilteredDirtyModelObjects(EClass aClass) {
		return getFilteredObjects(dirtyModelObjects, aClass);
	}
	
	/**
	 * Answer the objects of the set whose class is exactly the given class.
	 */
	private Set getFilteredObjects(Set aSet, EClass aClass) {
		// Returns the shared empty set when there is nothing to match, so callers must not add to
		// the result.
		if( aSet == null || aSet.isEmpty() ) {
			return Collections.EMPTY_SET;
		}
		Set result = null;
		Iterator iter = aSet.iterator();
		while( iter.hasNext() ) {
			EObject obj = (EObject)iter.next();
			// Matches the class by identity, so instances of subclasses of aClass are left out.
			if( obj.eClass() == aClass ) {
				if( result == null ) {
					result = new HashSet();
				}
				result.add( obj );
			}
		}
		return result == null ? Collections.EMPTY_SET : result;
	}
}
