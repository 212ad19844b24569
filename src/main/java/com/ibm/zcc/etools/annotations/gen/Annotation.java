package com.ibm.zcc.etools.annotations.gen;

import com.ibm.zcc.etools.wrd.extensions.util.AnnotationUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * class represents an annotation.  The internal LinkedHashMap to holds a set of
 * key/value pairs.
 *
 */
public class Annotation {

   private String tagName;
   private Map attributes;
   
   /*
    * sets the size of the attribute list to 5
    */
   public Annotation(String tagName) {
      this( tagName, 5);
   }
   
   public Annotation(String tagName, int attributeListSize) {
      this.tagName = tagName;
      
      // LinkedHashMap keeps attributes in insertion order, which is the order they are written
      // into the javadoc.
      attributes = new LinkedHashMap( attributeListSize);
   }
   
   public void setAttribute( String key, String value) {
      attributes.put( key, value);
   }
   
   public String getAttributeValue( String key) {
      return (String) attributes.get(key);
   }
   
   /**
    * This method merges an old and a new value for a given attribute name.  Some
    * annotation types allow multiple values for a given attribute key.  In this
    * case, we need to merge the old and the new values together.  Some logic is
    * necessary because the values might be single values or listed as space 
    * delimited arrays (e.g. "value1 value 2 value3");
    * @param key
    * @param oldValue
    */
   public void mergeAttribute( String key, String oldValue) {
     // A null old value leaves the attribute unchanged.
     if (oldValue==null) return;
     String newValue = (String) attributes.get( key);
     if (newValue==null) {
        // there is no new value specified.  Use the old value
        setAttribute(key, oldValue);
        return;
     }
     // LinkedHashSet drops duplicates and keeps old values ahead of new ones. For space-separated
     // input, old "a b" and new "b c" give "a b c".
     Set allValues  = new LinkedHashSet();
     allValues.addAll( Arrays.asList( AnnotationUtil.INSTANCE.parseStringToArray( oldValue)));
     allValues.addAll( Arrays.asList( AnnotationUtil.INSTANCE.parseStringToArray( newValue)));
     
     // build the new value based on this list
     StringBuffer sb = new StringBuffer();
     Iterator iter = allValues.iterator();
     while(iter.hasNext()) {
        String next = (String) iter.next();
        sb.append( next);
        sb.append(' ');
        
     }
     // Trim drops the trailing space left by the loop.
     setAttribute( key, sb.toString().trim());
   }

   public Iterator getAttributeIterator() {
      return attributes.entrySet().iterator();
   }
   
   public String getTagName() {
      return tagName;
   }

   public void setTagName(String tagName) {
      this.tagName = tagName;
   }
}
