/*
 * Base for annotation adapters: the constructor stores the compilation unit and the annotation,
 * then fetches that unit's text buffer, which subclasses edit when inserting annotation text.
 */
package com.ibm.zcc.etools.annotations.gen;

import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jem.util.logger.proxy.Logger;

public abstract class AbstractAnnotationAdapterImpl 
   implements AnnotationAdapter
{

   protected Annotation annotation;
   protected ICompilationUnit icu;
   protected IBuffer buffer;
	
	public AbstractAnnotationAdapterImpl(ICompilationUnit compUnit, 
	 										  Annotation anAnnotation)	{
		icu = compUnit;
		annotation = anAnnotation;
		try {
		 // If getBuffer throws JavaModelException, the error is only logged and buffer stays null,
		 // while construction still completes.
		 buffer = icu.getBuffer();
		} catch (JavaModelException e) {
		   Logger.getLogger().logError(e);
		}
	}

	public Annotation getAnnotation() {
      return annotation;
   }
}
