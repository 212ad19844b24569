package com.ibm.zcc.etools.wrd.extensions.transform;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * A content handler for the model transformer.
 */
public interface ModelContentHandler {
	
	/**
	 * Indicates an add state
	 */
	public static final int ADD_STATE = 0;

	/**
	 * Indicates a delete state
	 */
	public static final int DELETE_STATE = 1;

	/**
	 * Indicates a delta update state
	 */
	public static final int UPDATE_STATE = 2;

	/**
	 * Indicates a resolve links state
	 */
	public static final int RESOLVE_LINKS_STATE = 3;

	/**
	 * Indicates to the content handler that the model is starting
	 * 
	 * @param aTransformer
	 */
	public void startModel(AnnotationModelTransformer aTransformer);

	/**
	 * Indicates to the content handler that the model is ending.
	 * 
	 */
	public void endModel();

	/**
	 * Process the given object and return a result.
	 * 
	 * @param theEObject
	 */
	public Object doSwitch(EObject theEObject);
	
	/**
	 * Set the state currently being performed by the model content handler.
	 * @param stateFlag
	 */
	public void setState( int stateFlag );
	
	/**
	 * Answer the state currently being performed by the handler
	 */
	public int getState();
	
	/**
	 * @param featureChanges
	 * 			a list of changed features
	 */
	public void processUpdatedFeatures(EObject obj, List featureChanges);

	/**
	 * AbstractModelContentHandlerImpl reports new, deleted and modified objects to these trackers
	 * and clears them at startModel. There, a null or empty collection means no notifications.
	 */
	public void setDependencyModelTrackers(Collection trackers);

}
