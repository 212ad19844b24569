package com.ibm.zcc.etools.wrd.model.extensions;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Ws EMF Linker</b></em>'.
 * It links the objects of its left domain to the object of its right domain, and it is an adapter
 * of all of them, found through its key.
 * @see com.ibm.zcc.etools.wrd.model.extensions.WRDExtensionsPackage#getWsEMFLinker()
 * @model
 */
public interface WsEMFLinker extends EObject, Adapter {
  /**
   * Returns the value of the '<em><b>Left Domain</b></em>' reference list.
   * @model type="org.eclipse.emf.ecore.EObject"
   */
  EList getLeftDomain();

  /**
   * Returns the value of the '<em><b>Right Domain</b></em>' reference.
   * @model
   */
  EObject getRightDomain();

  /**
   * Sets the value of the '{@link com.ibm.zcc.etools.wrd.model.extensions.WsEMFLinker#getRightDomain <em>Right Domain</em>}' reference.
   */
  void setRightDomain(EObject value);

  /**
   * Returns the value of the '<em><b>Key</b></em>' attribute, the adapter type this linker answers.
   * @model
   */
  String getKey();

  /**
   * Sets the value of the '{@link com.ibm.zcc.etools.wrd.model.extensions.WsEMFLinker#getKey <em>Key</em>}' attribute.
   */
  void setKey(String value);

}
