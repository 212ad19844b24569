/*
 * Serves generated templates as a helper around one compilation unit: setCompilationUnit records
 * the unit, its type and package, and getInterfaces and findType query that type afterwards.
 * String helpers build source fragments such as quoted lists, setter calls and casts that box or
 * unbox primitives. Method queries return signatures, parameter names, and parameter, exception
 * and return types, resolving each type against the declaring type and falling back to the
 * readable form when resolution fails. Other lookups find types, methods, marked user-code
 * regions, and source folders overlapping a resource. JavaModelException is wrapped in
 * WrappedException where it is not ignored.
 */
package com.ibm.zcc.etools.wrd.extensions.codegen.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

public class CompilationUnitGeneratorAdapter
{

  protected ICompilationUnit compilationUnit;

  protected IType clazz;

  protected IPackageFragment packaje;
  
  public IPackageFragment getPackaje()
  {
    return packaje;
  }
  
  public IType getClazz()
  {
    return clazz;
  }
  
  /**
   * Quotes without escaping inner quotes; lists recurse and flatten, so [a, [b]] gives "a", "b";
   * null gives null, but a null list element becomes the text null.
   */
  public String printString(Object object)
  {
    if (object instanceof List)
    {
      List list = (List)object;
      List slist = new ArrayList();
      for (Iterator i = list.iterator(); i.hasNext(); )
      {
        slist.add(printString(i.next()));
      }
      
      return printList(slist);
    }
    else
    {
      return object == null ? null : '"' + object.toString() + '"';
    }
  }
  
  /**
   * Elements are joined by their toString with ", "; an empty list gives "".
   */
  public String printList(List list)
  {
    StringBuffer buffer = new StringBuffer();
    for (Iterator i = list.iterator(); i.hasNext(); )
    {
      buffer.append(i.next());
      if (i.hasNext())
      {
        buffer.append(", ");
      }
    }

    return buffer.toString();
  }
  
  /**
   * printSetCall("name", "x") gives setName("x") and printSetCall("size", 3) gives setSize(3); an
   * empty name throws because substring(0, 1) needs one character.
   */
  public String printSetCall(Object name, Object value)
  {
    String sname = name.toString();
    sname = sname.substring(0, 1).toUpperCase() + sname.substring(1);
    String svalue = 
      value instanceof String ? 
        printString(value) :
        String.valueOf(value);
    return "set" + sname + "(" + svalue + ")";
    
  }
  
  public String capitalize(Object name)
  {
    String sname = name.toString();
    sname = sname.substring(0, 1).toUpperCase() + sname.substring(1);
    return sname;
  }
  
  /**
   * Its keys decide what counts as primitive in the cast helpers and getWrapperType.
   */
  private static Map primitiveTypes = new HashMap();
  static
  {
    primitiveTypes.put("boolean", "Boolean");
    primitiveTypes.put("byte", "Byte");
    primitiveTypes.put("char", "Character");
    primitiveTypes.put("short", "Short");
    primitiveTypes.put("int", "Integer");
    primitiveTypes.put("long", "Long");
    primitiveTypes.put("float", "Float");
    primitiveTypes.put("double", "Double");
  }
  
  public String printCast(String requiredType, String declaredType, String expression)
  {
    return printCastPrefix(requiredType, declaredType) + expression + printCastPostfix(requiredType, declaredType);
  }
  
  /**
   * Required int from Object gives ((Integer)e).intValue(); Integer or Object from int gives
   * new Integer(e); int from long gives (int)e; equal types give e.
   */
  public String printCastPrefix(String requiredType, String declaredType)
  {
    if (primitiveTypes.containsKey(requiredType))
    {
      if (!primitiveTypes.containsKey(declaredType))
      {
        String wrapperType = getWrapperType(requiredType);
        return "((" + wrapperType + ")";
      }
    }
    else if (primitiveTypes.containsKey(declaredType))
    {
      return "new " + getWrapperType(declaredType) + "(";
    }
    
    // Reached when both types are primitive or both are not, so differing names give a plain cast
    // such as (int) from long.
    if (!declaredType.equals(requiredType))
    {
      return "(" + requiredType + ")";
    }
    else
    {
      return "";
    }
  }
  
  /**
   * Closes what printCastPrefix opened: ").intValue()" after "((Integer)" when unboxing, ")" after
   * "new Integer(" when boxing, nothing for plain casts.
   */
  public String printCastPostfix(String requiredType, String declaredType)
  {
    if (primitiveTypes.containsKey(requiredType))
    {
      if (!primitiveTypes.containsKey(declaredType))
      {
        return ")." + requiredType + "Value()";
      }
    }
    else if (primitiveTypes.containsKey(declaredType))
    {
      return ")";
    }
    
    return "";
  }
  
  /**
   * Names that are not primitive come back unchanged, e.g. String stays String.
   */
  public String getWrapperType(String type)
  {
    String wrapper = (String)primitiveTypes.get(type);
    return wrapper != null? wrapper : type;
  }

  /**
   * Names are as written in the source, not resolved; a type with no interfaces gives an empty
   * list.
   */
  public List getInterfaces()
  {
    try
    {
      String[] superInterfaces = clazz.getSuperInterfaceNames();
      List interfaces = new ArrayList();
      if (superInterfaces != null)
      {
        for (int i = 0; i < superInterfaces.length; i++)
        {
          interfaces.add(superInterfaces[i]);
        }
        
        return interfaces;
      }
      else
      {
        return interfaces;
      }
    }
    catch (JavaModelException e)
    {
      throw new WrappedException(e);
    }
  }

  /**
   * Must run before getInterfaces and findType, which use clazz.
   */
  public void setCompilationUnit(ICompilationUnit unit)
  {
    compilationUnit = unit;  
    clazz = compilationUnit.findPrimaryType();
    // With no primary type, a handle is made from the file name without its extension, e.g.
    // Foo.java gives Foo; that handle may not exist, which findType checks.
    if (clazz == null)
    {
      String className = compilationUnit.getElementName();
      className = className.substring(0, className.lastIndexOf('.'));
      clazz = compilationUnit.getType(className);
    }
    packaje = clazz.getPackageFragment();
  }

  public ICompilationUnit getCompilationUnit()
  {
    return compilationUnit;
  }

  public String getSignature(IMethod method)
  {
    try
    {
      String flags = Flags.toString(method.getFlags());
      String signature =
        Signature.toString
          (method.getSignature(),
           method.getElementName(), 
           method.getParameterNames(),
           true,
           !method.isConstructor());
      // A constructor has no return type. Flags.toString is empty for package-private methods, so
      // no leading space is added.
      return flags.length() == 0 ? signature : flags + ' ' + signature;
    }
    catch (JavaModelException e)
    {
      throw new WrappedException(e);
    }
  }

  /**
   * Copies the names into a list; a method without parameters gives an empty list.
   */
  public List getParameterNames(IMethod method)
  {
    try
    {
      List parameterNames = new ArrayList();
      String[] pnames = method.getParameterNames();
      if (pnames != null)
      {
        for (int p = 0; p < pnames.length; p++)
        {
          parameterNames.add(pnames[p]);
        }
        
        return parameterNames;
      }
      else
      {
        return parameterNames;
      }
    }
    catch (JavaModelException e)
    {
      throw new WrappedException(e);
    }
  }

  /**
   * Each type goes from signature form to readable form, then to a fully qualified name as source
   * writes it (a.B.Inner) using the first resolution; a failing step keeps the previous form, e.g.
   * int stays int.
   */
  public List getParameterTypes(IMethod method)
  {
    List parameterTypes = new ArrayList();
    String[] ptypes = method.getParameterTypes();
    if (ptypes != null)
    {
      for (int p = 0; p < ptypes.length; p++)
      {
        String ptype = ptypes[p];
        try
        {
          ptype = Signature.toString(ptype);
        }
        catch (Exception ex)
        {
          // nop
        }
        try
        {
          // resolveType returns package and type name pairs and the first is used; a null result
          // or missing type throws, and the catch keeps the readable name.
          String[][] resolved = method.getDeclaringType().resolveType(ptype);
          ptype = method.getJavaProject().findType(resolved[0][0], resolved[0][1]).getFullyQualifiedName('.');
        }
        catch (Exception ex)
        {
          // nop
        }
        parameterTypes.add(ptype);
      }
      
      return parameterTypes;
    }
    else
    {
      return parameterTypes;
    }
  }

  /**
   * Resolves each type as getParameterTypes does; if the exception types cannot be read, the list
   * is empty.
   */
  public List getExceptionTypes(IMethod method)
  {
    List exceptionTypes = new ArrayList();
    String[] ptypes = null;
    try
    {
      ptypes = method.getExceptionTypes();
    }
    catch (JavaModelException e)
    {
      // nop
    }
    if (ptypes != null)
    {
      for (int p = 0; p < ptypes.length; p++)
      {
        String ptype = ptypes[p];
        try
        {
          ptype = Signature.toString(ptype);
        }
        catch (Exception ex)
        {
          // nop
        }
        try
        {
          String[][] resolved = method.getDeclaringType().resolveType(ptype);
          ptype = method.getJavaProject().findType(resolved[0][0], resolved[0][1]).getFullyQualifiedName('.');
        }
        catch (Exception ex)
        {
          // nop
        }
        exceptionTypes.add(ptype);
      }
      
      return exceptionTypes;
    }
    else
    {
      return exceptionTypes;
    }
  }

  /**
   * Uses the same two-step resolution, so void or int stays as written.
   */
  public String getReturnType(IMethod method)
  {
    try
    {
      String rtype = method.getReturnType();
      try
      {
        rtype = Signature.toString(rtype);
      }
      catch (Exception ex)
      {
        // nop
      }
      try
      {
        String[][] resolved = method.getDeclaringType().resolveType(rtype);
        rtype = method.getJavaProject().findType(resolved[0][0], resolved[0][1]).getFullyQualifiedName('.');
      }
      catch (Exception ex)
      {
        // nop
      }
      return rtype;
    }
    catch (JavaModelException e)
    {
      throw new WrappedException(e);
    }
  }

  /**
   * When clazz exists, the name is resolved through its imports and package; otherwise, or when
   * unresolved, the name is looked up as written in the project, and null may come back.
   */
  public IType findType(String typeName)
  {
    try
    {
      String[][] resolved = null;
      if (clazz.exists())
      {
        resolved = clazz.resolveType(typeName);
      }
      if (resolved != null)
      {
        return clazz.getJavaProject().findType(resolved[0][0], resolved[0][1]);
      }
      else
      {
        return clazz.getJavaProject().findType(typeName);
      }
    }
    catch (JavaModelException e)
    {
      throw new WrappedException(e);
    }
  }

  /**
   * For "public void foo(String, int)" the name is foo and the types are converted to signatures;
   * without a parenthesis the whole text is the name and no parameter types are given.
   */
  public IMethod findMethod(IType type, String methodSignature)
  {
    String methodName = null;
    List parameterTypes = new ArrayList();
    int p = methodSignature.indexOf('(');
    if (p != -1)
    {
      methodName = methodSignature.substring(0, p).trim();
      String signature = methodSignature.substring(p + 1);
      p = signature.indexOf(')');
      if (p != -1)
      {
        signature = signature.substring(0, p);
      }
      // Each comma-separated type is trimmed and, if it converts, becomes a resolved type
      // signature, e.g. int becomes I; otherwise the plain text is kept.
      StringTokenizer tokens = new StringTokenizer(signature, ",");
      while (tokens.hasMoreTokens())
      {
        String ptype = tokens.nextToken().trim();
        try
        {
          ptype = Signature.createTypeSignature(ptype, true);
        }
        catch (Exception ex)
        {
          // nop
        }
        parameterTypes.add(ptype);
      }
    }
    else
    {
      methodName = methodSignature;
    }

    methodName = methodName.trim();
    // Text before the last space, such as modifiers and return type, is dropped: "public void foo"
    // gives foo.
    int s = methodName.lastIndexOf(' ');
    if (s != -1)
    {
      methodName = methodName.substring(s + 1);
    }

    // getMethod builds a handle from the name and types, and findMethods returns the matching
    // methods in the type.
    IMethod[] methods =
      type.findMethods
        (type.getMethod
           (methodName, (String[])parameterTypes.toArray(new String[0])));
    if (methods != null)
    {
      return methods[0];
    }
    else
    {
      return null;
    }
  }

  /**
   * Get the user code in the source of the given member that lies between
   * the first begin tag for the given tag and the following end tag.  If
   * there is none, this returns "".
   * The tags are:
   *   // user code begin {tag}
   *   // user code end
   */
  public String getUserCode(IJavaElement parent, String tag)
  {
    // Elements that are not members have no source here, so they give "".
    if (parent instanceof IMember)
    {
      IMember member = (IMember)parent;
      try
      {
        String source = member.getSource();
        String bseq = "// user code begin {" + tag + "}";
        String eseq = "// user code end";
        int b = source.indexOf(bseq);
        if (b == -1)
        {
          return "";
        }
        b += bseq.length();
        // The end tag is searched only after the begin tag, so an end tag earlier in the source is
        // skipped.
        int e = source.indexOf(eseq, b);
        if (e == -1)
        {
          return "";
        }
        // For "// user code begin {x}\n  a();\n  // user code end" the slice is "\n  a();\n  " and
        // the result is "\n  a();", keeping the leading line break.
        String userCode = source.substring(b, e);
        // drop the last line break (\n, then \r) and whatever follows it
        
        e = userCode.lastIndexOf('\n');
        if (e != -1)
        {
          userCode = userCode.substring(0, e);
        }
        e = userCode.lastIndexOf('\r');
        if (e != -1)
        {
          userCode = userCode.substring(0, e);
        }
        return userCode;
      }
      catch (JavaModelException e)
      {
        throw new WrappedException(e);
      }
    }
    return "";
  }

  /**
   * Collects source roots of the resource's project whose path equals, contains or lies inside the
   * resource's path, e.g. /P/src matches for /P, /P/src and /P/src/a.
   */
  public IPackageFragmentRoot[] getPackageFragmentRoots(IResource resource)
  {
    List sourceRoots = new ArrayList();
    try
    {
      IPath path = resource.getFullPath();
      IProject project = resource.getProject();
      IJavaProject javaProject = JavaCore.create(project);
      IPackageFragmentRoot[] roots = javaProject.getPackageFragmentRoots();
      for (int i = 0; i < roots.length; i++)
      {
        if (roots[i].getKind() == IPackageFragmentRoot.K_SOURCE)
        {
          IPath rootPath = roots[i].getPath();
          if (rootPath != null && (rootPath.equals(path) || rootPath.isPrefixOf(path) || path.isPrefixOf(rootPath)))
          {
            sourceRoots.add(roots[i]);
          }
        }
      }
    }
    catch (Exception ex)
    {
      // nop
    }
    return (IPackageFragmentRoot[])sourceRoots.toArray(new IPackageFragmentRoot[sourceRoots.size()]);
  }

}
