package com.ibm.zcc.etools.wrd.extensions.transform;

import com.ibm.zcc.etools.wrd.extensions.util.AnnotationUtil;

import org.eclipse.emf.ecore.EObject;

/**
 * An abstract runnable that links the source object with the objects created
 * by doRun(). Linkers are run at the end of the transformation step.
 */
public abstract class DeferredLinker implements Runnable {

	private EObject source;
	
	/**
	 * @param source the object to be linked with the created objects
	 */
	public DeferredLinker( EObject source ) {
		this.source = source;
	}
	
	/**
	 * Final so that whatever a subclass creates always gets linked. A null result from doRun links
	 * nothing.
	 */
	public final void run() {
		linkObjects(doRun());
	}

	private void linkObjects(EObject[] createdObjects) {
		if( createdObjects == null )
			return;
		AnnotationUtil util = AnnotationUtil.INSTANCE;
		for( int i=0; i < createdObjects.length; i++ ) {
			// Each created object is linked to the same source, in array order.
			util.linkDomains(source,createdObjects[i]);
		}
	}
	
	protected abstract EObject[] doRun();

	public EObject getSource() {
		return source;
	}

}
