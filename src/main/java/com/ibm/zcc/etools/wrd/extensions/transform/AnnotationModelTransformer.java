package com.ibm.zcc.etools.wrd.extensions.transform;

import com.ibm.zcc.etools.wrd.extensions.dynamic.model.AnnotationChangeRecorder;
import com.ibm.zcc.etools.wrd.extensions.util.AnnotationUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.EObject;

/**
 * A model transformer for annotations. This transformer delegates most of it's
 * work to a model handler. In addition, this transformer takes care of clearing markers
 * and recording links.
 */
public class AnnotationModelTransformer {

	private List linkers;
	
	private ModelContentHandler handler;	
	
	private AnnotationChangeRecorder changeRecorder;
	
	private String markerTypeID;
	
	private Set clearedMarkerDoclets;
	
	/**
	 * Create a new model transformer. The argument <code>markerTypeID</code> specifies
	 * marker type id that should be cleared (if not <code>null</code>). 
	 * 
	 */
	public AnnotationModelTransformer(String markerTypeID) {
		this.markerTypeID = markerTypeID;
	}

	public void addDeferredLinker( DeferredLinker linker ) {
		if( linker == null )
			return;
		if( linkers == null ) {
			linkers = new ArrayList();
		}
		linkers.add(linker);
	}
	
	/**
	 * Transform the given change recorder using the given handler.
	 * @param aRecorder
	 * @param aHandler
	 */
	public final void transform( AnnotationChangeRecorder aRecorder,  ModelContentHandler aHandler ) {
		// A null recorder or handler makes this do nothing, and the handler is never started.
		if( aRecorder == null || aHandler == null )
			return;
		this.handler = aHandler;
		changeRecorder = aRecorder;

		// This is called before the try, so if startModel throws, endModel and the cleanup below
		// are skipped.
		handler.startModel(this);
		
		// Order matters: adds, then deletes, then updates. Deferred linkers run last so they see
		// objects created in all three phases.
		try{
			processAdds();
			processDeletes();
			processChanges();
			resolveLinks();
		}finally {
			handler.endModel();
			// Linkers and cleared markers belong to one transformation. Clearing them lets the
			// transformer run again, even after a failure.
			if( linkers != null ) {
				linkers.clear();
			}
			if( clearedMarkerDoclets != null ) {
				clearedMarkerDoclets.clear();
			}
		}
			
	}

	private void processAdds() {
		List added = changeRecorder.getAddedObjects();
		handler.setState(ModelContentHandler.ADD_STATE);
		transformObjects(added);
	}

	private void transformObjects(List objects) {
		// Entries that are not EObjects are skipped.
		if( objects.isEmpty() )
			return;
		for( int i=0; i<objects.size(); i++ ) {
			Object obj = objects.get(i);
			if( obj instanceof EObject ) {
				transform((EObject)obj);
			}
		}
	}
	
	private void transform(EObject eObject) {
		try {
			clearMarkers(eObject);
			Object target = handler.doSwitch(eObject);
			recordLink(eObject,target);
		}catch(Exception e) {
			throw new WrappedException(e);
		}
	}
	
	private void processDeletes() {
		List deleted = changeRecorder.getDeletedObjects();
		handler.setState(ModelContentHandler.DELETE_STATE);
		transformObjects(deleted);
	}
	
	private void processChanges() {
		Map changes = changeRecorder.getAllChanges();
		if( changes.isEmpty() )
			return;
		handler.setState( ModelContentHandler.UPDATE_STATE );
		Iterator it = changes.entrySet().iterator();
		while( it.hasNext() ) {
			Map.Entry entry = (Map.Entry)it.next();
			Object obj = entry.getKey();
			// New objects were already handled in the add phase, so their feature changes are
			// skipped here.
			if( obj instanceof EObject && !changeRecorder.isNew((EObject)obj)) {
				List featureChanges = (List)entry.getValue();
				if( !featureChanges.isEmpty() ) {					
					clearMarkers((EObject)obj);
					handler.processUpdatedFeatures((EObject)obj,featureChanges);
				}
			}
		}
		
	}	
	
	/**
	 * Create a doclet error on the given object. This transformer keeps track of the objects marked so we ensure
	 * that an object is cleared only once.
	 * @param markerId
	 * @param message
	 * @param doclet
	 */
	public void createDocletErrorMarker( String markerId, 
							 String	message,
							 EObject doclet ) {
		clearMarkers(doclet);
		AnnotationUtil.INSTANCE.createDocletErrorMarker( markerId,  message, doclet );
	}
	
	/**
	 * Create a doclet warning on the given doclet. This transformer keeps track of the
	 * objects marked so we ensure that an object is cleared only once.
	 * @param markerId
	 * @param message
	 * @param doclet
	 */
	public void createDocletWarningMarker( String markerId, 
							 String	message,
							 EObject doclet ) {
		clearMarkers(doclet);
		AnnotationUtil.INSTANCE.createDocletWarningMarker( markerId,  message, doclet );
	}

	/**
	 * Clear the markers of the given object, at most once per transformation.
	 * @param eObject
	 */
	public void clearMarkers(EObject eObject) {
		if( eObject == null )
			return;
		// Once an object is cleared, later calls skip it, so a marker created earlier in this run
		// survives. The object is recorded even when no marker type is set.
		if( clearedMarkerDoclets == null ) {
			clearedMarkerDoclets = new HashSet();
		}else if( clearedMarkerDoclets.contains(eObject) ) {
			return;
		}
		if( shouldClearMarkers() ) {
			AnnotationUtil.INSTANCE.deleteMarkers(markerTypeID,eObject);
		}
		clearedMarkerDoclets.add(eObject);
	}
	
	/**
	 * @param source
	 * @param target
	 */
	protected void recordLink(EObject source, Object target) {
		// Self links and results that are not EObjects are not recorded.
		if( source == null || target == null || source == target ) {
			return;
		}
		if( target instanceof EObject ) {
			AnnotationUtil.INSTANCE.linkDomains(source,(EObject)target);			
		}
	}

	protected void resolveLinks() {
		if( linkers == null || linkers.isEmpty() ) {
			return;
		}
		Iterator i = linkers.iterator();
		while( i.hasNext() ) {
			// If a linker is added while this loop runs, the ArrayList iterator throws
			// ConcurrentModificationException.
			Runnable runnable = (Runnable)i.next();
			runnable.run();
		}
	}
	
	private boolean shouldClearMarkers() {
		if( markerTypeID != null ) {
			return true;
		}
		return false;
	}
	
}
