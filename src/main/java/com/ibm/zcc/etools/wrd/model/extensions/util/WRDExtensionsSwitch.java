package com.ibm.zcc.etools.wrd.model.extensions.util;

import com.ibm.zcc.etools.wrd.model.extensions.WRDExtensionsPackage;
import com.ibm.zcc.etools.wrd.model.extensions.WsEMFLinker;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * The <b>Switch</b> for the model's inheritance hierarchy.
 * It supports the call {@link #doSwitch(EObject) doSwitch(object)} to invoke the
 * <code>caseXXX</code> method for each class of the model, starting with the actual class of the
 * object and proceeding up the inheritance hierarchy until a non-null result is returned, which is
 * the result of the switch.
 * @see com.ibm.zcc.etools.wrd.model.extensions.WRDExtensionsPackage
 */
public class WRDExtensionsSwitch {
  /**
   * The cached model package
   */
  protected static WRDExtensionsPackage modelPackage;

  public WRDExtensionsSwitch() {
    if (modelPackage == null) {
      modelPackage = WRDExtensionsPackage.eINSTANCE;
    }
  }

  /**
   * Calls <code>caseXXX</code> for each class of the model until one returns a non null result; it
   * yields that result.
   */
  public Object doSwitch(EObject theEObject) {
    return doSwitch(theEObject.eClass(), theEObject);
  }

  protected Object doSwitch(EClass theEClass, EObject theEObject) {
    if (theEClass.eContainer() == modelPackage) {
      return doSwitch(theEClass.getClassifierID(), theEObject);
    }
    else {
      List eSuperTypes = theEClass.getESuperTypes();
      return
        eSuperTypes.isEmpty() ?
          defaultCase(theEObject) :
          doSwitch((EClass)eSuperTypes.get(0), theEObject);
    }
  }

  protected Object doSwitch(int classifierID, EObject theEObject) {
    switch (classifierID) {
      case WRDExtensionsPackage.WS_EMF_LINKER: {
        WsEMFLinker wsEMFLinker = (WsEMFLinker)theEObject;
        Object result = caseWsEMFLinker(wsEMFLinker);
        if (result == null) result = defaultCase(theEObject);
        return result;
      }
      default: return defaultCase(theEObject);
    }
  }

  /**
   * Returns the result of interpretting the object as an instance of '<em>Ws EMF Linker</em>'.
   * This implementation returns null.
   */
  public Object caseWsEMFLinker(WsEMFLinker object) {
    return null;
  }

  /**
   * Returns the result of interpretting the object as an instance of '<em>EObject</em>'.
   * This implementation returns null; returning a non-null result will terminate the switch, but
   * this is the last case anyway.
   */
  public Object defaultCase(EObject object) {
    return null;
  }

} //WRDExtensionsSwitch
