package com.ibm.zcc.etools.annotations.gen;

import com.ibm.zcc.ws.rd.annotations.core.AnnotationASTVisitor;
import com.ibm.zcc.ws.rd.annotations.core.ResourceTagRegistry;
import com.ibm.zcc.ws.rd.annotations.core.TypeTagData;
import com.ibm.zcc.ws.rd.resource.javautil.DisabledTagSets;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.ISourceReference;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jem.util.logger.proxy.Logger;

/**
 * extends the AnnotationAdapterImpl by merging new data with existing data
 * if a tag with the same name and the same attribute values exists.
 * 
 */
public class MergingAnnotationAdapter extends AnnotationAdapterImpl {

	/**
	 * Attribute whose value must match an existing tag for a merge. When null, any tag with the
	 * same name matches.
	 */
	private String keyAttribute;
	
   public MergingAnnotationAdapter(ISourceReference member,  
   		                             ICompilationUnit compUnit,  
   		                             Annotation annotation,    
	                                String keyName) {
	  	super( member, compUnit, annotation);
      keyAttribute = keyName;
	}
   
   /**
    * a somewhat heavy-weight process to determine if there is an existing
    * annotation that matches this one.  currently, parses the compilation unit
    * with an AnnotationASTVisitor to collect type tag data, then makes comparisons
    * between the incoming annotation and this set of annotations to determine if
    * a new annotation should be inserted or merged with the existing annotation.
    */
   public int injectAnnotation() {
      // Without an existing file nothing changes and 0 is returned, so later adapters are not
      // shifted.
      IFile sourceFile = (IFile)icu.getResource();
      if(sourceFile == null || ! sourceFile.exists()){
    		Logger.getLogger().logError("Unable to add annotation because the source file was null.  ICU = " + icu);
    		return 0;
    	}

      DisabledTagSets dts = new DisabledTagSets();
        
      AnnotationASTVisitor visitor = new AnnotationASTVisitor(sourceFile, icu, dts);

	
		//Create AST from java file and parse the tags
		ASTParser jParser = ASTParser.newParser(AST.JLS3);
		jParser.setSource(icu);
		jParser.setKind(ASTParser.K_COMPILATION_UNIT);
		ASTNode cunode = jParser.createAST(null);
		cunode.accept(visitor);
      ResourceTagRegistry registry = visitor.getTagRegistry();
      
      TypeTagData tagData = findTagData( registry);
        
      // With no matching tag this falls back to plain insertion at nextInsertPos.
      if (tagData==null) return super.injectAnnotation();
        
      return injectAnnotation( tagData);
      
        
    
   }
   
   /**
    * Returns the first matching tag in registry order; later matches are ignored.
    */
   private TypeTagData findTagData(ResourceTagRegistry registry) {
      Iterator iter = registry.getTypes().iterator();
      TypeTagData data = null;
      while (iter.hasNext()) {
         data = (TypeTagData) iter.next();
         if (shouldMerge( data)) return data;
      }
      return null;
   }
   
   private boolean shouldMerge( TypeTagData data) {
      if (data.getTagName().equals( annotation.getTagName())) {
         if (keyAttribute==null) {
            return true;
         }
         String value = data.get( keyAttribute);
         // An existing tag that lacks the key attribute never merges.
         if (value==null) return false;
         return value.equals( annotation.getAttributeValue( keyAttribute));
      }
      return false;   
   }
   
   private int injectAnnotation( TypeTagData tagData) {
      // Old values are merged into this annotation first, so the rewritten tag carries both old
      // and new values.
      mergeAttributes( tagData);         
      StringBuffer sb = getAnnotationStringBuffer();
      int start = tagData.getTagStart();
      int end = tagData.getTagEnd();
      int oldSize = end -start;
      
      // Replaces the old tag span from start to end with the regenerated text. Example: 40 old and
      // 55 new characters return 15, and a shorter result returns a negative value.
      buffer.replace( start, oldSize, sb.toString());
      
      // return the difference in old and new size
      return sb.length() - oldSize;
   }
   
   /**
    * complete an iteration over all of the attributes in tagData, combining the
    * old and the existing values for all of the attributes
    * @param tagData
    */
   private void mergeAttributes( TypeTagData tagData) {
      Iterator iter = tagData.iterator();
      while (iter.hasNext()) {
         String key = (String) iter.next();
         String oldValue = tagData.get( key);
         annotation.mergeAttribute( key, oldValue);
      }
   }
   
   public void setKeyAttribute(String keyAttribute) {
      this.keyAttribute = keyAttribute;
   }

}
