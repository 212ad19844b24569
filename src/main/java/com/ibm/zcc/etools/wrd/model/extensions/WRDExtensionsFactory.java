package com.ibm.zcc.etools.wrd.model.extensions;

import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;

/**
 * The <b>Factory</b> for the model.
 * It provides a create method for each non-abstract class of the model.
 * @see com.ibm.zcc.etools.wrd.model.extensions.WRDExtensionsPackage
 */
public interface WRDExtensionsFactory extends EFactory {
  /**
   * The singleton instance of the factory.
   */
  WRDExtensionsFactory eINSTANCE = com.ibm.zcc.etools.wrd.model.extensions.impl.WRDExtensionsFactoryImpl.init();

  /**
   * Returns a new object of class '<em>Ws EMF Linker</em>'.
   */
  WsEMFLinker createWsEMFLinker();

  /**
   * Returns the linker that adapts the model object under the key, or a new one whose right domain
   * is the model object.
   */
  WsEMFLinker getOrCreateRightLinker(EObject modelObject, String key);

  /**
   * Returns the package supported by this factory.
   */
  WRDExtensionsPackage getWRDExtensionsPackage();

}
