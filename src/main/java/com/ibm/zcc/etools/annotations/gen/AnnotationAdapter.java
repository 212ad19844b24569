package com.ibm.zcc.etools.annotations.gen;

/**
 * class provides mediation between a Member of an source file and a set of 
 * annotations.  Main responsibility is to accept an annotation and insert
 * the string representation of that annotation into the appropriate javadoc
 * location within the source member.
 * 
 *
 */
public interface AnnotationAdapter {
	
	/**
	 * Returns the annotation this adapter writes.
	 */
	public Annotation getAnnotation();
	
	/**
	 * implementers of this method need to compute the appropriate location for
	 * an annotation.  If there is not already a javadoc comment, then this method
	 * should create a javadoc node and append the original annotation to that 
	 * javadoc node.  otherwise, the method needs to compute the appropriate location
	 * of insertion.
	 */
	public int injectAnnotation();
	
   /**
    * This method is for use in the event that the latest insertion has changes
    * the source such that the insertion point for all further annotations 
    * needs to be offset.  Note, for the annotation where injectAnnotation returns
    * 0, this method does not need to be called.
    * <p>
    * implementers registrars will call this method, indicated the number of 
    * characters that have been added before the annotation injection point
    */
   public void offset( int delta);
	
}
