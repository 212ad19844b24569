package com.ibm.zcc.etools.annotations.gen;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.ISourceReference;
import org.eclipse.jst.common.internal.annotations.controller.AnnotationsController;
import org.eclipse.jst.common.internal.annotations.controller.AnnotationsControllerManager;
import org.eclipse.jst.common.jdt.internal.integration.WorkingCopyManager;
import org.eclipse.jst.common.jdt.internal.integration.WorkingCopyManagerFactory;
import org.eclipse.wst.common.frameworks.datamodel.AbstractDataModelOperation;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;

/**
 * Template for operations that add annotation tags to one compilation unit's working copy, then
 * save it and run the project's annotations controller on the changed files.
 */
public abstract class AbstractAnnotationOperation extends AbstractDataModelOperation {

   private boolean isNested;
   protected WorkingCopyManager workingCopyMgr;
   protected ICompilationUnit workingCopy;
   
   
   public AbstractAnnotationOperation(IDataModel operationDataModel) {
      super(operationDataModel);
   }
   
   /**
    * Creates a registered manager on first use; a manager given through setWorkingCopyManager is
    * kept instead.
    */
   public WorkingCopyManager getWorkingCopyManager() {
      if (workingCopyMgr==null) {
         workingCopyMgr = WorkingCopyManagerFactory.newRegisteredInstance();
      }
      return workingCopyMgr;
   }
   
   public void setWorkingCopyManager( WorkingCopyManager in) {
      workingCopyMgr = in;
   }
   
   protected boolean isNested() {
      return isNested;
   }
   
   /**
    * Nested operations leave saving and resource processing to the operation that invoked them.
    */
   protected void setNested( boolean in) {
      isNested = in;
   }
   
   protected abstract Annotation createPrimaryTypeAnnotation();
  
   protected abstract ICompilationUnit getCompilationUnit();
  
   /**
    * Main entrance into the operation. This operation creates the appropriate
    * annotation adapters, adds them annotations to the source, and triggers
    * the special processing.  Normally, a subclass of this object is only 
    * likely to override the createPrimaryTypeAnnotation() and        
    * getMethodLevelAnnotationAdapters() methods
    */
   final public IStatus execute(IProgressMonitor monitor, IAdaptable adaptable) throws ExecutionException {
      // Type-level adapters are added before method-level ones. injectAnnotations re-sorts them by
      // insertion position, so this order does not decide where text lands.
      List allAnnotations = new ArrayList();
      try {
         allAnnotations.addAll( getTypeLevelAnnotationAdapters());
         allAnnotations.addAll(getMethodLevelAnnotationAdapters());
      
         injectAnnotations( allAnnotations);
        
         executeNested( monitor);
         
         // only save if not a nested call.  Otherwise, allow invoking
         // object to perform save
         if (!isNested()  && workingCopyMgr != null) {
           // The affected set is read before saving and then handed to the annotations controller.
           Set files = workingCopyMgr.getAffectedFiles();
           workingCopyMgr.saveCompilationUnits(monitor);
           processResources(files);
           
         }
      } catch( Exception e) {
         // Any failure, including checked exceptions from subclass hooks, is wrapped with an empty
         // message.
         throw new ExecutionException("", e);
      }
      
      return Status.OK_STATUS;
   }

   /**
    * Undo and redo are not supported; both report cancellation.
    */
   public IStatus redo(IProgressMonitor monitor, IAdaptable adaptable) throws ExecutionException {
      return Status.CANCEL_STATUS;
   }

   public IStatus undo(IProgressMonitor monitor, IAdaptable adaptable) throws ExecutionException {
      return Status.CANCEL_STATUS;
   }
   
   
   /**
    * subclasses can override this method to return a list of AnnotationAdapters that 
    * apply to the primary type for the source file.
    */
   protected List getTypeLevelAnnotationAdapters() throws CoreException {
      // With no working copy the immutable empty list is returned; execute only reads from it.
      List retVal = Collections.EMPTY_LIST; 
      getWorkingCopy();
      if (workingCopy != null) {
	      // One adapter for the primary type, carrying the subclass's createPrimaryTypeAnnotation
	      // result.
	      ISourceReference member = workingCopy.findPrimaryType();
	      AnnotationAdapter adapter = createPrimaryTypeLevelAdapter( member);
	      retVal = Collections.singletonList(adapter);
      } 
      return retVal;
   }
   
   /**
    * Creates an AnnotationAdapter to mediate between a Member of a source file
    * and the target Annotation.  
    */
   protected AnnotationAdapter createPrimaryTypeLevelAdapter( ISourceReference member) {
      return new AnnotationAdapterImpl( member, workingCopy, createPrimaryTypeAnnotation());
   }
   
   /**
    * subclasses can override this method to return a list of AnnotationAdapters that 
    * apply to the methods for the source file
    */
   protected List getMethodLevelAnnotationAdapters() throws CoreException {
      return Collections.EMPTY_LIST;
   }

   /**
    * subclasses implement this method to process a child operation if necessary.
    * The parent operation will forward its IProgressMonitor into this child operation.
    * Typically, executeNested() would create a data model for the child, then create
    * the appropriate child operation for that data model.  After creating the
    * operation, the operation's IProgressMonitor can be passed in as follows:
    * <h2>
    *     IOperation childOp = new MyChildOpationImpl( model);
    *     childOp.setNested(true);
    *     
    *     childOp.execute( monitor, null);
    *     
    *     
    * </h2>
    */
   protected void executeNested(IProgressMonitor monitor) throws CoreException, InvocationTargetException, InterruptedException {

   }  
   
   
   protected void processResources( Set affectedFiles) throws CoreException {
      // A null or empty set ends here without touching the controller.
      IResource[] changedFiles = (affectedFiles==null)? null: (IResource[]) affectedFiles.toArray( new IResource[affectedFiles.size()]);
      if (changedFiles!=null && changedFiles.length!=0) {
          // Only the first file's project is looked up, and its controller processes every changed
          // file.
          IProject proj = changedFiles[0].getProject();     
          AnnotationsController controller = 
            AnnotationsControllerManager.INSTANCE.getAnnotationsController(proj);
            // Projects without an annotations controller are skipped silently.
            if (controller!=null) {
               controller.process( changedFiles);
          }
      }
   }
   
   protected ICompilationUnit getWorkingCopy() throws CoreException {
      // The working copy is fetched once and reused by later adapters and by execute.
      if (workingCopy==null) {
         workingCopy = getWorkingCopyManager().getWorkingCopy( getCompilationUnit(), false);
      }
      return workingCopy;
   }
   
   /**
    * sort annotation list according to their insertion position, then insert
    * the annotations.  After inserting an annotation, recalc
    * the offset for any annotations after the inserted annotation.
    */
   protected void injectAnnotations( List annotationAdapters) {
      if (annotationAdapters==null || annotationAdapters.isEmpty()) return;
      
      // Sorting needs Comparable adapters; AnnotationAdapterImpl orders by nextInsertPos,
      // ascending.
      Collections.sort(annotationAdapters);
      
      // some insertions in the annotation list may have changed its offset.  If so,
      // all following annotations need to be shifted over by the same amount
      int offset = 0;
      
      for( int i=0;i<annotationAdapters.size(); i++) {
         
         AnnotationAdapter adapter = (AnnotationAdapter) annotationAdapters.get(i);
         if (offset > 0)  adapter.offset( offset);
         
         // Each injection returns its change in length, which is summed for the adapters that
         // follow.
         offset += adapter.injectAnnotation();
      }
   }

}
