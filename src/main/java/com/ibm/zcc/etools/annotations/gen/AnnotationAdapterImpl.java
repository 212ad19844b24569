package com.ibm.zcc.etools.annotations.gen;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.ISourceReference;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.compiler.IScanner;
import org.eclipse.jdt.core.compiler.ITerminalSymbols;
import org.eclipse.jdt.core.compiler.InvalidInputException;
import org.eclipse.jem.util.logger.proxy.Logger;

/**
 * default implementation of an AnnotationAdapter
 * 
 *
 */
public class AnnotationAdapterImpl
   extends AbstractAnnotationAdapterImpl 
   implements ITerminalSymbols, Comparable
{

	private ISourceReference member;
   
   /**
    * Absolute buffer offset for insertion: just after "/**" of the member's javadoc, or the start
    * of the member when it has none. It stays -1 when the member's source could not be read.
    */
   private int nextInsertPos = -1;
   private int javaDocBegin = -1;
   private boolean hasJavaDoc;
   
   private static final String NL = System.getProperty("line.separator");
   
   
   /**
    * Indentation written before each "*" line; one space when no javadoc indentation is found.
    */
   private char[] tabChars = new char[] { ' '};

	
	public AnnotationAdapterImpl(ISourceReference member, ICompilationUnit compUnit, Annotation annotation) {
		super( compUnit, annotation);
      this.member = member;
      init();
	}

	/*
	 * initialze internal fields nextInsertPos and hasJavaDoc.  if javadoc exists,
	 * then the nextInsertPos is just after the begin of the javadoc comment.  otherwise,
	 * the nextInsertPos is the start of the member, where a new javadoc goes.
	 */
	private void init() {
      try {
         computeNextInsertPos();
      } catch (JavaModelException ex) {
         Logger.getLogger().logError( ex);
      }
	}
	
	/*
	 * use an IScanner to iterator over the tokens in source.  We'll determine if there's
	 * any existing javadoc 
	 */
   private void computeNextInsertPos() throws JavaModelException {
	   // The first argument turns on comment tokenizing, so javadoc comments come back as tokens.
	   IScanner scanner = ToolFactory.createScanner(true, false, false, false);
	   char[] chars = member.getSource().toCharArray();
	   
	   scanner.setSource( chars);
	   int currentTok = -1;
	   boolean done = false;
	   do {
	   	try {
		      currentTok = scanner.getNextToken();
	   	} catch( InvalidInputException  e) {
	   	}
	      switch( currentTok) {
         
         // These tokens end the scan without recording javadoc.
         case TokenNameEOF:
            done = true;
            break;
            
         case TokenNameclass:
         case TokenNameinterface:
            done = true;
            break;
         	
         case TokenNameCOMMENT_JAVADOC:
            // Token positions are relative to the member's source, so the member's file offset is
            // added. Example: member at 200 and comment at 4 give javaDocBegin 204 and insertion
            // at 207.
            int beginRange = member.getSourceRange().getOffset();
            javaDocBegin = beginRange + scanner.getCurrentTokenStartPosition();
            nextInsertPos = javaDocBegin + 3;// skip the opening "/**"
            tabChars = computeTabCharacters( scanner);
            hasJavaDoc = true;
            done =true;
            break;
            
         default:
         	    break;
	      } 
	   } while (!done); 
	   if (!hasJavaDoc) {
	      nextInsertPos = member.getSourceRange().getOffset();
	   }
	}
	
	private char[] computeTabCharacters( IScanner scanner) {
      char[] source = scanner.getRawTokenSource();
      
      // NOTE: There could be more than 2 lines in the javadoc comment
      String sourceString = new String( source);
      int index = sourceString.indexOf( NL);
      if (index > -1) {
         int docIndex = sourceString.indexOf('*', index);
         if (docIndex > -1) {
            index += NL.length();
            if (docIndex > index) {
               char[] result = new char[ docIndex - index];
               System.arraycopy(source, index, result, 0, result.length);
               return result;
            }
         }
      }
      return new char[]{' '};
	}
	
	/**
    * inserts the annotation at the computed insertion position and returns
    * the number of characters added
	 */
	public int injectAnnotation() {
      StringBuffer sb = getAnnotationStringBuffer();
		
      // A replace of length 0 inserts at nextInsertPos without removing text.
      buffer.replace( nextInsertPos, 0, sb.toString());
      // The full inserted length is returned so that later adapters shift by it.
      return sb.length();
		
	}

	
	public void offset( int delta) {
		// An adapter without a resolved position keeps -1.
		if  (nextInsertPos != -1) {
			nextInsertPos += delta; 
		}
	}
   
	
   protected StringBuffer getAnnotationStringBuffer() {
      StringBuffer sb = new StringBuffer();
      if (!hasJavaDoc) { 
         sb.append("/**");
      }
      sb.append(NL);
      insertTabs( sb);
      sb.append("* @");
      sb.append( annotation.getTagName());
      
      appendAttributes( sb);
      
      if (!hasJavaDoc) {
         sb.append("*/");
      }
      
      return sb;
   }
   
   private void insertTabs( StringBuffer sb) {
      sb.append( tabChars);
   }
   
   private void appendAttributes( StringBuffer sb) {
      Iterator iter = annotation.getAttributeIterator();
      Map.Entry entry = null;
      while (iter.hasNext()) {
         entry = (Map.Entry) iter.next();
         sb.append(NL);
         insertTabs( sb);
         sb.append("* \t");
         sb.append( entry.getKey());
         sb.append("=\"");
         sb.append(entry.getValue());
         sb.append('"');
      }
   }

   public int compareTo(Object o) {
      if (this == o)
         return 0;
      if (! (o instanceof AnnotationAdapterImpl))
         return -1;

      // Orders by insertion position, ascending. Any other kind of adapter counts as greater than
      // this one.
      return this.nextInsertPos - ((AnnotationAdapterImpl)o).nextInsertPos;
   }

}
