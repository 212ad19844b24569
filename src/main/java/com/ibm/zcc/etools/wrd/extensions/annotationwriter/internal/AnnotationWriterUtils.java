package com.ibm.zcc.etools.wrd.extensions.annotationwriter.internal;

import java.util.List;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TagElement;
import org.eclipse.jdt.core.dom.TextElement;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * AnnotationWriterUtils class gathers all the utility methods for creating new
 * Javadoc comments. This class should be used by AnnotationWriter class.
 * 
 * @see AnnotationWriter
 */

public class AnnotationWriterUtils {
	/** TAG_CONSTANT - @ */
    public final static String TAG_CONSTANT = "@";
    /** TAG CONSTANT - = */
    public final static String EQUAL = "=";

    /**
     * Create new Javadoc tag element
     * 
     * @see TagElement
     * 
     * @param ast
     * @param tag_namespace
     * @param tag_name
     * 
     * @return TagElement
     */
    public static TagElement createNewTagElement(AST ast, String tag_namespace, String tag_name) {
        TagElement tag_element = ast.newTagElement();
        // The tag set and the tag are separated by a dot. For example, prefix "ws" and name "bean"
        // give "@ws.bean".
        tag_element.setTagName(TAG_CONSTANT + tag_namespace + '.' + tag_name);
        return tag_element;
    }

    /**
     * create new Javadoc fragment
     * 
     * @see TextElement
     * 
     * @param ast
     * @param fname
     * @param fvalue
     * 
     * @return TextElement
     */

    public static TextElement createNewFragment(AST ast, String fname, String fvalue) {
        TextElement textElement = ast.newTextElement();
        StringBuffer txt = new StringBuffer();
        // The text is name="value", the form the tags are read in. For example, "id" and "7" give
        // id="7", and a null value is written as null.
        txt.append(fname);
        txt.append(EQUAL); 
        txt.append('"');
        txt.append(fvalue);
        txt.append('"');
        
        textElement.setText(txt.toString());
        return textElement;
    }

    /**
     * Get java element Javadoc
     * 
     * @param member
     * @param astRoot
     * 
     * @return Javadoc
     */
    public static Javadoc getJavadoc(IMember member, ASTNode astRoot) {
        BodyDeclaration bodyDeclaration = null;
        // try to get the associated BodyDeclaration
        try {
            // Only fields, methods and types are mapped; any other kind yields null.
            switch (member.getElementType()) {
            case IJavaElement.FIELD:
                bodyDeclaration = (BodyDeclaration) JavaElementMapper.perform(member,
                        FieldDeclaration.class, astRoot);
                break;
            case IJavaElement.METHOD:
                bodyDeclaration = (BodyDeclaration) JavaElementMapper.perform(member,
                        MethodDeclaration.class, astRoot);
                break;
            case IJavaElement.TYPE:
                bodyDeclaration = (BodyDeclaration) JavaElementMapper.perform(member,
                        TypeDeclaration.class, astRoot);
                break;
            default:
                break;
            }
        } catch (Exception ignored) {
            // a failed mapping leaves no Javadoc
        }
        // Null when the mapping fails, finds no declaration, or the declaration has no Javadoc.
        return bodyDeclaration == null ? null : bodyDeclaration.getJavadoc();
    }

    /**
     * find tag element from the Javadoc
     * 
     * @param javadoc
     * @param tag_namespace
     * @param tag_name
     * 
     * @return Tag Element TagElement
     */
    public static TagElement findMatchingTagElement(Javadoc javadoc, String tag_namespace,
            String tag_name) {
        List tag_elements = javadoc.tags();
        String fullTagName = TAG_CONSTANT + tag_namespace + '.' + tag_name;
        int count = tag_elements.size();
        for (int i = 0; i < count; i++) {
            TagElement tag_element = (TagElement) tag_elements.get(i);
            // Returns the first tag whose full name matches exactly; text before the first tag has
            // no tag name.
            if (fullTagName.equals(tag_element.getTagName())) {
                return tag_element;
            }
        }
        return null;
    }
    
    /**
     * Get the attribute list for the EObject
     * @param node
     * @return
     */
    public static List getAttributesForEObject (EObject node){
    	EClass eClass = node.eClass();
    	ExtendedMetaData emd = ExtendedMetaData.INSTANCE;
		// Features that ExtendedMetaData classifies as attributes of the class; the list can be
		// empty.
		return emd.getAttributes(eClass);
	}
    /**
	 * getEStructuralFeatureName - Returns the name of the
	 * EStructuralFeature (EAttribute or EReference)
	 * 
	 * @return name - return the feature name
	 */
    public static String getEStructuralFeatureName(EStructuralFeature feature){
    	ExtendedMetaData emd = ExtendedMetaData.INSTANCE;
    	// Extended metadata name, which is the feature's own name unless metadata gives another.
    	return emd.getName(feature);
    }

    /**
     * getTagElementNamespace - returns for the prefix for the eObject
     * @param re
     */
	public static String getTagElementNamespace(EObject re) {
		EPackage ePackage =  re.eClass().getEPackage();
		// A null prefix becomes the text null in any tag name built from it.
		return ePackage.getNsPrefix();
	}
	 
    
    /**
     * Returns the tag of that name at the given place among the tags of that name, or null.
     */
    public static TagElement findMatchingTagElement (EObject referedEObject, EReference ref, Javadoc javaDoc, int index) {
    	
    	String name = getEStructuralFeatureName(ref);
    	String tag_namespace = getTagElementNamespace(referedEObject);
    	String fullTagName = AnnotationWriterUtils.TAG_CONSTANT+tag_namespace+'.'+name;
    	List tag_elements = javaDoc.tags();
        
    	TagElement foundTagElement = null;
        
    	
		int count = tag_elements.size();
        for (int i = 0; i < count && foundTagElement == null; i++) {
            TagElement tag_element = (TagElement) tag_elements.get(i);
            if (fullTagName.equals(tag_element.getTagName()) && index-- == 0) {
            	foundTagElement = tag_element;
            }
        }
		return foundTagElement;
	}
    
    public static TextElement findMatchingFragment(EObject eobj, 
			EAttribute attribute, TagElement tag) {
    	/**
    	 * determine oldvalue and name
    	 */
    	TextElement foundFragment = null;
    	
		// The cast requires a String-typed attribute; other types throw ClassCastException.
		String old_value = (String)eobj.eGet(attribute);
    	String name = getEStructuralFeatureName(attribute);
    	List fragmentList = tag.fragments();
    	
    	StringBuffer sb = new StringBuffer();
    	sb.append(name);
    	sb.append(EQUAL);
    	sb.append('"');
    	sb.append(old_value); 
    	sb.append('"');
    	
    	boolean found = false;
    	
    	int nFragments = fragmentList.size();
    	for (int j = 0; j < nFragments && !found; j++) {
			Object element = fragmentList.get(j);
			if (element instanceof TextElement) {
				TextElement fragment = (TextElement) element;
    			// Exact match against name="value", the form createNewFragment writes, so spacing
    			// and case must be identical.
    			if (fragment.getText().equals(sb.toString())) {
    				foundFragment = fragment;
    				found = true;
    			}
			}
    	}
		
		return foundFragment;
	}
    /**
     * spitToTagElement
     *
     */
    public static TagElement spitToTagElement(EObject tagEObject,
			EReference reference, AST ast) {
		
    	String tagName = getEStructuralFeatureName(reference);
    	String emdTagPrefix = getTagElementNamespace(tagEObject);
		
		TagElement tagElementToAdd = createNewTagElement(ast,emdTagPrefix,tagName);
		
		List attributes = getAttributesForEObject(tagEObject);
		 
		int nAttributes = attributes.size();
		
		for (int j = 0; j<nAttributes; j++) {
			EAttribute att = (EAttribute) attributes.get(j);
			if (tagEObject.eIsSet(att)) {
				// Multi-valued attributes produce no fragment.
				if (att.isMany()) {
					// multi-valued attributes are not written
				} else {
					String attributeName = getEStructuralFeatureName(att);
					Object value  = tagEObject.eGet(att);
					TextElement fragment = AnnotationWriterUtils.createNewFragment
									(ast, attributeName, EcoreUtil.convertToString(att.getEAttributeType(), value));
					tagElementToAdd.fragments().add(fragment);
				}
			}
		}
		// Never null; a tag with no set single-valued attributes has no fragments.
		return tagElementToAdd;
	}
}
