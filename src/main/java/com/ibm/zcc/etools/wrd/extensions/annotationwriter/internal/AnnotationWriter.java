package com.ibm.zcc.etools.wrd.extensions.annotationwriter.internal;

import com.ibm.zcc.etools.wrd.extensions.util.AnnotationUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.FeatureChange;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.TagElement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jem.util.logger.proxy.Logger;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.TextEdit;

/**
 * AnnotationWriter class works on the Javadoc level to modify java source file
 * corresponding to the changes from model level.
 * 
 * Support Add/Delete add all the attributes under the model object and changes to
 * its attributes.
 */

public class AnnotationWriter {

    /**
     * Created lazily by getInstance() and then kept for the life of the class.
     */
    private static AnnotationWriter INSTANCE = null;

    /** The change description that process is writing, or null. */
    private ChangeDescription changeDescription;

    /** ADD - Used to mean that the Tag Element should be added to the collector . */
    public final static int ADD = 1;
    /** DELETE - Used to mean that the Tag Element should be deleted from the collector . */
    public final static int DELETE = 2;

    private AnnotationWriter() {
    }

    /**
     * Gets the instance.
     * @return Returns the unique instance
     */
    public static AnnotationWriter getInstance() {
        // The check and assignment are not synchronized.
        if (INSTANCE == null)
            INSTANCE = new AnnotationWriter();
        return INSTANCE;
    }

    /**
     * process() - All change objects
     * 
     * @param changeDescription
     * @param monitor
     */
    public void process(ChangeDescription changeDescription,
            IProgressMonitor monitor) {
    	
    	this.changeDescription = changeDescription;
        // Changes run first and skip newly added objects, because processAdd writes those whole,
        // with every set attribute.
        processChange(changeDescription, monitor);
        
        // In an EMF change description, objects to detach are the ones added since recording
        // began, since reverting would detach them.
        List addedObjects = changeDescription.getObjectsToDetach();
        if (addedObjects.size() > 0)
            processAdd(addedObjects, monitor);
        
        // Objects to attach are the ones removed since recording began, since reverting would
        // reattach them.
        List deletedObjects = changeDescription.getObjectsToAttach();
        if (deletedObjects.size() > 0)
            processDelete(deletedObjects, monitor);
        this.changeDescription = null;
    }

    /**
     * The place of the object's tag among the tags of that name: its place among the tag objects
     * of its feature before the recorded changes, less the removed objects before it whose tags
     * are already gone, since removals are written in the order of the change description.
     */
    private int getTagIndex(EObject eobj, EObject eContainer, EReference eReference) {
        if (changeDescription == null || !eReference.isMany())
            return 0;
        List objects = (List) eContainer.eGet(eReference);
        List featureChanges = changeDescription.getObjectChanges().get(eContainer);
        for (int i = 0; featureChanges != null && i < featureChanges.size(); i++) {
            FeatureChange change = (FeatureChange) featureChanges.get(i);
            if (change.getFeature() == eReference)
                objects = (List) change.getValue();
        }
        List deleted = changeDescription.getObjectsToAttach();
        int place = objects.indexOf(eobj), deletedPlace = deleted.indexOf(eobj), index = 0;
        for (int i = 0; i < place; i++) {
            int d = deleted.indexOf(objects.get(i));
            if (d < 0 || d > deletedPlace)
                index++;
        }
        return index;
    }

    /**
     * process() - Added objects from change description
     * 
     * @param addedObjects
     * @param monitor
     */
    public void processAdd(List addedObjects, IProgressMonitor monitor) {
		if (addedObjects.isEmpty()) return;
		
    	int numAdds = addedObjects.size();
		// Entries that are not EObjects are skipped, and so are objects whose container was added
		// too: the container's tags are written with them.
		for (int i = 0; i < numAdds; i++) {
			Object addedEObject = addedObjects.get(i);
			if (addedEObject instanceof EObject && !addedObjects.contains(((EObject) addedEObject).eContainer())) { 
				processAdd((EObject) addedEObject, monitor);
			}
		}
    }
    /**
     * process() - A single Added Object from Change Description
     * 
     * @param addedEObject
     * @param monitor
     */
    public void processAdd(EObject addedEObject, IProgressMonitor monitor) {
	
    	if (addedEObject == null) return;
	
		IJavaElement javaElement = AnnotationUtil.INSTANCE.getJavaElementFromDoclet(addedEObject);
		//Get the java class from doclet eobject
		EClass clazz = AnnotationUtil.INSTANCE.getJavaClassFromDoclet(addedEObject);
		// Precondition: getJavaClassFromDoclet must not return null. An unresolved proxy class
		// means the Java type cannot be reached, so nothing is written.
		if (!clazz.eIsProxy()) {
			try {
				// A null element passes the cast and is ignored by addOrDeleteTagsFromDoclet.
				addOrDeleteTagsFromDoclet(addedEObject, (IMember) javaElement, monitor, ADD);
				
			} catch (CoreException ce) {
				// Logged per object, so the remaining objects are still processed.
				Logger.getLogger().logError(ce);
			}
		}
    }
    
    
    /**
     * process() - Deleted objects from change descrption
     * 
     * @param deletedObjects
     * @param monitor
     */
    public void processDelete(List deletedObjects, IProgressMonitor monitor) {
    	
    	if (deletedObjects.isEmpty()) return;
    	int numDels = deletedObjects.size();
    	
		for (int i = 0; i < numDels; i++) {
			Object delObject = deletedObjects.get(i);  
			if (delObject instanceof EObject) {   
				processDelete((EObject) delObject, monitor); 
			}
		}
    }

    /**
     * process() - A single deleted Object from change description.
     * 
     * @param theEObject
     * @param monitor
     */
    
    public void processDelete(EObject theEObject, IProgressMonitor monitor) {
    	
    	if (theEObject == null) return;
    	
    	
        
		IJavaElement javaElement = AnnotationUtil.INSTANCE.getJavaElementFromDoclet(theEObject);
		//Get the java class from doclet eobject
		EClass clazz = AnnotationUtil.INSTANCE.getJavaClassFromDoclet(theEObject);
		// Same guard as processAdd: unresolved proxy classes are skipped.
		if (!clazz.eIsProxy())
			try {
				addOrDeleteTagsFromDoclet(theEObject, (IMember) javaElement, monitor,DELETE);
				
			} catch (CoreException ce) {
				Logger.getLogger().logError(ce);
    }
    }
    /**
     * process() of changed objects from change description
     * 
     * @param changeDescription
     * @param monitor
     */
    public void processChange(ChangeDescription changeDescription,
            IProgressMonitor monitor) {
        // Keys are changed objects; values are lists of FeatureChange.
        Map objectChanges = changeDescription.getObjectChanges().map();
        
        if (objectChanges.isEmpty())
            return;
 

        // One try around the whole loop: a CoreException for one object stops the remaining
        // entries.
        try {
            Iterator keys = objectChanges.entrySet().iterator();
            while (keys.hasNext()) {
                Map.Entry entry = (Map.Entry) keys.next();
                Object mapKey = entry.getKey();
                
                // New objects are left to processAdd, which writes them completely.
                boolean isNew = changeDescription.getObjectsToDetach()
						.contains(mapKey);
                
                if (!(mapKey instanceof EObject) ||  isNew) {
                	          	
                    continue;
                }
                // An empty change list writes nothing.
                List value = (List) entry.getValue();
                
                if (!value.isEmpty()) {
                	
                    updateTagsFromDoclet((EObject) mapKey, value, monitor);
                }
            }
        } catch (CoreException ce) {
            Logger.getLogger().logError(ce);
        }
    }

    /**
     * addOrDeleteTagsFromDoclet() - Use to add or delete a doclet model object
     * from the corresponding java element
     * 
     * @param eObj
     * @param javaElement
     * @param monitor
     * @param whatToDo
     * @throws CoreException
     */

    private void addOrDeleteTagsFromDoclet(EObject eObj,
            IMember javaElement, IProgressMonitor monitor,int whatToDo) throws CoreException {
    	if (javaElement == null || eObj ==null) 
    		return;
    	
    	ICompilationUnit cu = javaElement.getCompilationUnit();
        
        ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
        IPath path = cu.getPath();
        // Every connect is paired with the disconnect in the finally block. Each call reports up
        // to four units of work on the caller's monitor: connect, worked, commit and disconnect.
        manager.connect(path, new SubProgressMonitor(monitor, 1));
        CompilationUnit astRoot = null;
        try {
            ITextFileBuffer buffer = manager.getTextFileBuffer(path);
            IDocument document = buffer.getDocument();
			
			// Parsing the buffer's document, not the file on disk, includes unsaved edits, so the
			// rewrite offsets match the text the edits are applied to.
			ASTParser parser = ASTParser.newParser(AST.JLS3);
	        parser.setSource(document.get().toCharArray());
	        astRoot = (CompilationUnit) parser.createAST(monitor);
	        ASTRewrite rewriter = ASTRewrite.create(astRoot.getAST());
            
            // Precondition: the member must already have a Javadoc comment, because addToJavadoc
            // and deleteFromJavadoc dereference it.
            Javadoc javadoc = AnnotationWriterUtils.getJavadoc(javaElement, astRoot);  
            
            if (whatToDo == ADD)
            	addToJavadoc(javadoc,rewriter,eObj);
            else if (whatToDo == DELETE)
            	deleteFromJavadoc(javadoc,rewriter,eObj);
            
            // Null options means the rewrite formats with the current JavaCore options.
            TextEdit te = rewriter.rewriteAST(document, null);
            monitor.worked(1);
             
            te.apply(document);
            // Overwrite is true, so the buffer is written even if the file changed on disk.
            buffer.commit(new SubProgressMonitor(monitor, 1), true);
        } catch (BadLocationException e) {
        	// Apply fails before commit, so nothing is saved; the buffer is still disconnected.
        	Logger.getLogger().logError(e);
        } finally {
            manager.disconnect(path, new SubProgressMonitor(monitor, 1));
        }

    }
    
    
	/**
	 * updateTagsFromDoclet() method is only called when an attribute belonging
	 * to the doclet is changed.
	 * 
	 * @param eobj
	 * @param changes
	 * @param monitor
	 * @throws CoreException
	 */ 
    
    private void updateTagsFromDoclet(EObject eobj, List changes,
			IProgressMonitor monitor) throws CoreException {
    	
    	IMember jElement = (IMember) 
    					AnnotationUtil.INSTANCE.getJavaElementFromDoclet(eobj);
    	if (jElement == null) 
    		return;
    	ICompilationUnit cu = jElement.getCompilationUnit();
        
        ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
        IPath path = cu.getPath();
        // Same connect, parse, rewrite and commit sequence as addOrDeleteTagsFromDoclet, with the
        // same four units of progress.
        manager.connect(path, new SubProgressMonitor(monitor, 1));
        CompilationUnit astRoot = null;
        try {
            ITextFileBuffer buffer = manager.getTextFileBuffer(path);
            IDocument document = buffer.getDocument();
			
			ASTParser parser = ASTParser.newParser(AST.JLS3);
	        parser.setSource(document.get().toCharArray());
	        astRoot = (CompilationUnit) parser.createAST(monitor);
	        ASTRewrite rewriter = ASTRewrite.create(astRoot.getAST());
	        
	        Javadoc javadoc = AnnotationWriterUtils.getJavadoc(jElement,astRoot);         
	        changeJavadoc(eobj,changes,javadoc,rewriter);
            
            TextEdit te = rewriter.rewriteAST(document, null);
            monitor.worked(1);
            
            te.apply(document);
            buffer.commit(new SubProgressMonitor(monitor, 1), true);
        } catch (BadLocationException e) {
        	Logger.getLogger().logError(e);
        } finally {
            manager.disconnect(path, new SubProgressMonitor(monitor, 1));
        }
	}
    
    
    /**
     * addToJavadoc()
     * 
     * @param javaDoc
     * @param rewriter
     * @param eobj
     */
    private void addToJavadoc(Javadoc javaDoc,ASTRewrite rewriter,
			EObject eobj) {
    	// New tags must belong to the same AST that the rewriter tracks.
    	AST ast = javaDoc.getAST();  
        ListRewrite lrw = rewriter.getListRewrite(javaDoc,
				Javadoc.TAGS_PROPERTY);    	
    	 
    	//Get the old or existing container. 
    	EObject eContainer = AnnotationUtil.INSTANCE.getExistingOrOldContainer(eobj);
    	//Buffer TagElement to add to javadoc
    	TagElement tag = null;
    	 
    	
    	// There are two layouts. Under a doclet container, eobj itself is one tag named by its
    	// containing feature. Under an EAnnotation, each set single-valued reference of eobj
    	// becomes its own tag.
    	if (!eContainer.eClass().equals(EcorePackage.eINSTANCE.getEAnnotation())) {
    		//ContainerEClass is one of the Javadoc doclet that supports custom tag
    		//(i.e, TagElement) 
    		
			EReference eReference = (EReference) eobj.eContainingFeature();
			tag = AnnotationWriterUtils.spitToTagElement(eobj, eReference, ast);
			if (tag != null) {
				// Appended after any tags already present.
				lrw.insertLast(tag, null);
			}
		 } else {
    		//ContainerEClass is EAnnotation: add a tag for each single-valued
    		//feature that is set, and one for each object of a many-valued one
    		List references = AnnotationWriterUtils.getAttributesForEObject(eobj);
    		int nReferences = references.size();
			for (int i = 0; i < nReferences; i++) {
				// Entries are cast to EReference, so every listed feature has to be a reference.
				EReference reference = (EReference) references.get(i);
				tag = null;
				if (eobj.eIsSet(reference)) {
					if (!reference.isMany()) {
						EObject referedEObject = (EObject) eobj.eGet(reference);
						tag = AnnotationWriterUtils.spitToTagElement(referedEObject,reference,ast);
					} else {
						for (Iterator it = ((List) eobj.eGet(reference)).iterator(); it.hasNext();)
							lrw.insertLast(AnnotationWriterUtils.spitToTagElement((EObject) it.next(), reference, ast), null);
					}
					if(tag != null) {
						lrw.insertLast(tag, null);
					}
				}
			}
    	}
    }

    /**
     * deleteFromJavadoc()
     * 
     * @param javaDoc
     * @param rewriter
     * @param eobj
     */
    private void deleteFromJavadoc(Javadoc javaDoc, ASTRewrite rewriter,
			EObject eobj) {
    	ListRewrite lrw = rewriter.getListRewrite(javaDoc, 
    			Javadoc.TAGS_PROPERTY);    	
    	 
    	//Get the old or existing container. 
    	EObject eContainer = AnnotationUtil.INSTANCE.getExistingOrOldContainer(eobj);
    	//Buffer TagElement to delete from the javadoc
    	TagElement tag = null; 
    	
    	
    	// Same two layouts as addToJavadoc, matched by tag name and place instead of built.
    	if (!eContainer.eClass().equals(EcorePackage.eINSTANCE.getEAnnotation())) {
    				
			// A removed object has no containing feature any more; the old container's
			// containment that holds its type names the tag.
			EReference eReference = (EReference) eobj.eContainingFeature();
			for (Iterator it = eContainer.eClass().getEAllContainments().iterator(); eReference == null && it.hasNext();) {
				EReference containment = (EReference) it.next();
				if (containment.getEReferenceType().isSuperTypeOf(eobj.eClass()))
					eReference = containment;
			}
			tag = AnnotationWriterUtils.findMatchingTagElement(eobj,eReference,javaDoc,getTagIndex(eobj,eContainer,eReference));
			if (tag != null) {
				lrw.remove(tag,null);
			}
		} else {
			  
    		List references = AnnotationWriterUtils.getAttributesForEObject(eobj);
    		  
    		int nReferences = references.size();
			
			for (int i = 0; i< nReferences; i++) {
				EReference ref = (EReference) references.get(i);
				tag = null;
				if (eobj.eIsSet(ref)) {
					if (!ref.isMany()) {
						EObject referedEObject = (EObject) eobj.eGet(ref);
						tag = AnnotationWriterUtils.findMatchingTagElement(referedEObject,ref,javaDoc,0);
					}
					if (tag != null) {
						lrw.remove(tag, null); 
					}
				}
			}
    	}  
    }

    /**
     * changeJavadoc()
     * 
     * @param eobj
     * @param changes
     * @param javaDoc
     * @param rewriter
     */
    private void changeJavadoc(EObject eobj, List changes, Javadoc javaDoc,
			ASTRewrite rewriter) {
    	
    	//Just check and return if the EObject is an EAnnotation
    	if (eobj.eClass().equals(EcorePackage.eINSTANCE.getEAnnotation()))
			return;   
    	
    	// The containing feature gives the tag name and the object's package prefix gives the
    	// namespace.
    	EReference eReference = (EReference) eobj.eContainingFeature();
    	//Get the real tag element based on the namespace
    	TagElement tag = AnnotationWriterUtils.findMatchingTagElement(eobj, eReference,javaDoc,getTagIndex(eobj,eobj.eContainer(),eReference));
    	 
    	//Obtain the tag element and change
    	int count = changes.size();
    	for (int i = 0; i < count; i++) {
    		FeatureChange fch = (FeatureChange)changes.get(i);
    		// An attribute change rewrites the tag from the object's current values; the change
    		// itself holds the value before it. A changed reference adds or removes a tag instead.
    		if (tag != null && fch.getFeature() instanceof EAttribute) {
    			rewriter.replace(tag, AnnotationWriterUtils.spitToTagElement(eobj, eReference, javaDoc.getAST()), null);
    			return;
    		}
    	}	
		
	}
}
