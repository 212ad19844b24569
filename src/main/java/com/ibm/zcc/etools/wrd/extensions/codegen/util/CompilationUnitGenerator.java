/*
 * Generates Java source from a JET template and merges it into the workspace file for a
 * compilation unit, creating the file and its missing folders when absent or replacing its
 * contents otherwise. The emitter and merge control model are built on the first generate call and
 * cached in fields, so later calls reuse them and ignore any change to the URIs or template
 * instance. The template output is the merge source and any existing file text the merge target,
 * so the control model's rules decide what existing code survives. Core failures reach the caller
 * as JETException.
 */
package com.ibm.zcc.etools.wrd.extensions.codegen.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.codegen.jet.JETEmitter;
import org.eclipse.emf.codegen.jet.JETException;
import org.eclipse.emf.codegen.jmerge.JControlModel;
import org.eclipse.emf.codegen.jmerge.JMerger;
import org.eclipse.jdt.core.ICompilationUnit;

public class CompilationUnitGenerator
{
  protected String templateURI;

  protected String mergeControlURI;

  /**
   * Object whose generate(Object) method produces the text; when no merge URI is given, its class
   * also locates jmerge.xml.
   */
  protected Object templateInstance;

  protected JETEmitter emitter;

  protected JControlModel controlModel;
  
  public CompilationUnitGenerator(String template, String merger)
  {
    templateURI = template;
    mergeControlURI = merger;
  }
  
  /**
   * templateURI stays null here, so the emitter relies on the instance's generate method, and the
   * merge rules come from jmerge.xml.
   */
  public CompilationUnitGenerator(Object instance)
  {
    templateInstance = instance;
  }
  
  public void generate
    (ICompilationUnit compilationUnit,
     Object modelAdapter,
     IProgressMonitor progressMonitor)
    throws JETException
  {
    try
    {
      // A handle only: the file may not exist yet, and the code below checks this to choose
      // between create and setContents.
      IFile targetFile = 
        ResourcesPlugin.getWorkspace().getRoot().getFile(compilationUnit.getPath());
      
      progressMonitor.beginTask(targetFile.getFullPath().toString(), 100);
      
      // Built once per generator; later calls reuse the same emitter.
      if (emitter == null)
      {
        emitter = new JETEmitter(templateURI);
        
        if (templateInstance != null)
        {
          try
          {
            // With a template instance, the emitter calls its generate(Object) method on that
            // instance; a class without exactly that method fails with a JETException.
            emitter.setObject(templateInstance);
            emitter.setMethod(templateInstance.getClass().getDeclaredMethod("generate", new Class[]{Object.class}));
          }
          catch (NoSuchMethodException exception)
          {
            throw new JETException(exception);
          }
        }
      }
      
      if (controlModel == null)
      {
        if (mergeControlURI == null)
        {
          // With no merge URI given, the merge rules come from the jmerge.xml resource beside the
          // template instance's class.
          mergeControlURI = templateInstance.getClass().getResource("jmerge.xml").toString();
        }
        
        controlModel = new JControlModel(mergeControlURI);
      }
      
      progressMonitor.worked(10);
      // The model adapter is the single argument the template receives.
      String emitterResult = emitter.generate(new SubProgressMonitor(progressMonitor, 50), new Object[]{modelAdapter});

      InputStream contents = new ByteArrayInputStream(emitterResult.getBytes());
      
      JMerger jMerger = new JMerger();
      jMerger.setControlModel(controlModel);
      jMerger.setSourceCompilationUnit(jMerger.createCompilationUnitForContents(emitterResult));
      if (targetFile.exists())
      {
        progressMonitor.subTask("Examining old " + targetFile.getFullPath());
        // getContents(true) reads the file even when the workspace is out of sync with the file
        // system.
        jMerger.setTargetCompilationUnit(jMerger.createCompilationUnitForInputStream(targetFile.getContents(true)));
      }
      progressMonitor.subTask("Preparing new " + targetFile.getFullPath());
      jMerger.merge();

      
      // The merged target text becomes the new contents, encoded with the platform default
      // charset.
      contents = new ByteArrayInputStream(jMerger.getTargetCompilationUnit().getContents().getBytes());
      progressMonitor.worked(70);
  
      if (!targetFile.exists())
      {
        IPath path = targetFile.getProjectRelativePath();
        IProject project = targetFile.getProject();
        int n = path.segmentCount();
        // The last segment is the file itself, so for src/a/B.java (3 segments) i=1 makes src and
        // i=2 makes src/a.
        for (int i = 1; i < n; i++)
        {
          IFolder folder = project.getFolder(path.uptoSegment(i));
          if (!folder.exists())
          {
            folder.create(true, true, new SubProgressMonitor(progressMonitor, 1));
          }
        }
  
        targetFile.create
          (contents,
           true,
           new SubProgressMonitor(progressMonitor, 30));
      }
      else
      {
        // force is true and history is kept, so the previous contents stay in local history.
        targetFile.setContents
          (contents,
           true,
           true,
           new SubProgressMonitor(progressMonitor, 30));
      }
    }
    catch (JETException exception)
    {
      // A failure inside the template's generate method arrives wrapped in an
      // InvocationTargetException; it is unwrapped so the real cause is printed before the
      // original exception is rethrown.
      if (exception.getStatus() != null)
      {
        Throwable targetException = exception.getStatus().getException();
        if (targetException instanceof InvocationTargetException)
        {
          targetException = ((InvocationTargetException)targetException).getTargetException();
          targetException.printStackTrace();
        }
        else if (targetException != null)
        {
          targetException.printStackTrace();
        }
       }
      throw exception;
    }
    catch (CoreException exception)
    {
      // Resource failures are wrapped so callers handle only JETException.
      throw new JETException(exception);
    }
    finally
    {
      // Runs on success and on failure, so the monitor always ends.
      progressMonitor.done();
    }
  }

}
