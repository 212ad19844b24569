/*
 * Collects the model objects a content handler reports as new, deleted or modified into three
 * lazily created sets, so dependency checks can ask what changed in the current run. modelChanged
 * filters each report through the overridable isInterrested hook before routing it by flag. clear
 * empties the sets in place, and the getters return the live sets or the shared empty set.
 */
package com.ibm.zcc.etools.wrd.extensions.transform;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * A model dependency tracker keeps track of model changes to be used to establish dependency analysis while making
 * delta decisions on the model.
 */
public class ModelDependencyTracker {

	/**
	 * Flag values that the handler passes to modelChanged; any other value passes the filter but
	 * is ignored by the switch.
	 */
	public static final int NEW_FLAG = 0;

	public static final int DELETE_FLAG = 1;

	public static final int MODIFY_FLAG = 2;
	
	private Set newObjects;
	
	private Set deletedObjects;

	private Set modifiedObjects;
	
	public void clear() {
		if( this.deletedObjects != null ) {
			deletedObjects.clear();
		}
		if( this.modifiedObjects != null ) {
			modifiedObjects.clear();
		}
		if( this.newObjects != null ) {			
			newObjects.clear();
		}
	}

	/**
	 * @param flag
	 * @param modelObject
	 */
	public void modelChanged(int flag, EObject modelObject) {
		// modelObject must be non-null, because its class is read before the switch.
		if( !( isInterrested(modelObject.eClass(),flag))) {
			return;
		}
		switch( flag ) {
			case NEW_FLAG:
				trackNew(modelObject);
				break;
			case DELETE_FLAG:
				trackDeleted(modelObject);
				break;
			case MODIFY_FLAG:
				trackModified(modelObject);
				break;
		}
	}
	
	/**
	 * Inspect the type, flag and decide if this model change is interesting
	 */
	protected boolean isInterrested( EClass type, int flag ) {
		// The default accepts every change; subclasses override it to narrow tracking by class or
		// flag.
		return true;
	}
	
	private void trackNew(EObject modelObject) {
		if( newObjects == null ) {
			newObjects = new HashSet(); 
		}
		newObjects.add(modelObject);
	}
	
	private void trackDeleted(EObject modelObject) {
		if( deletedObjects == null ) {
			deletedObjects = new HashSet(); 
		}
		deletedObjects.add(modelObject);
	}
	
	private void trackModified(EObject modelObject) {
		if( modifiedObjects == null ) {
			modifiedObjects = new HashSet(); 
		}
		modifiedObjects.add(modelObject);		
	}	
	
	/**
	 * Returns the live set, so later tracking shows up in a collection obtained earlier.
	 */
	public Collection getDeletedObjects() {
		if( deletedObjects == null ) {
			return Collections.EMPTY_SET;
		}
		return deletedObjects;
	}
	
	public Collection getModifiedObjects() {
		if( modifiedObjects == null ) {
			return Collections.EMPTY_SET;
		}
		return modifiedObjects;
	}

	public Collection getNewObjects() {
		if( newObjects == null ) {
			return Collections.EMPTY_SET;
		}
		return newObjects;
	}
	
	/**
	 * True once any of the three sets holds at least one object; false again after clear.
	 */
	public boolean hasChanges() {
		if( ( deletedObjects == null || deletedObjects.isEmpty() ) &&
			( modifiedObjects == null || modifiedObjects.isEmpty() ) &&
			( newObjects == null || newObjects.isEmpty() ) 	) {
			return false;
		}
		return true;
	}
	
}
