package com.ibm.zcc.etools.wrd.model.extensions;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * It contains accessors for the meta objects to represent each class and each feature.
 * @see com.ibm.zcc.etools.wrd.model.extensions.WRDExtensionsFactory
 */
public interface WRDExtensionsPackage extends EPackage {
  /**
   * The package name.
   */
  String eNAME = "extensions"; //$NON-NLS-1$

  /**
   * The package namespace URI.
   */
  String eNS_URI = "http://www.ibm.com/zcc/etools/wrd/extensions.xmi"; //$NON-NLS-1$

  /**
   * The package namespace name.
   */
  String eNS_PREFIX = "com.ibm.zcc.etools.wrd.model.extensions"; //$NON-NLS-1$

  /**
   * The singleton instance of the package.
   */
  WRDExtensionsPackage eINSTANCE = com.ibm.zcc.etools.wrd.model.extensions.impl.WRDExtensionsPackageImpl.init();

  /**
   * The meta object id for the '{@link com.ibm.zcc.etools.wrd.model.extensions.impl.WsEMFLinkerImpl <em>Ws EMF Linker</em>}' class.
   */
  int WS_EMF_LINKER = 0;

  /**
   * The feature id for the '<em><b>Left Domain</b></em>' reference list.
   */
  int WS_EMF_LINKER__LEFT_DOMAIN = 0;

  /**
   * The feature id for the '<em><b>Right Domain</b></em>' reference.
   */
  int WS_EMF_LINKER__RIGHT_DOMAIN = 1;

  /**
   * The feature id for the '<em><b>Key</b></em>' attribute.
   */
  int WS_EMF_LINKER__KEY = 2;

  /**
   * The number of structural features of the '<em>Ws EMF Linker</em>' class.
   */
  int WS_EMF_LINKER_FEATURE_COUNT = 3;

  /**
   * Returns the meta object for class '{@link com.ibm.zcc.etools.wrd.model.extensions.WsEMFLinker <em>Ws EMF Linker</em>}'.
   */
  EClass getWsEMFLinker();

  /**
   * Returns the meta object for the reference list '{@link com.ibm.zcc.etools.wrd.model.extensions.WsEMFLinker#getLeftDomain <em>Left Domain</em>}'.
   */
  EReference getWsEMFLinker_LeftDomain();

  /**
   * Returns the meta object for the reference '{@link com.ibm.zcc.etools.wrd.model.extensions.WsEMFLinker#getRightDomain <em>Right Domain</em>}'.
   */
  EReference getWsEMFLinker_RightDomain();

  /**
   * Returns the meta object for the attribute '{@link com.ibm.zcc.etools.wrd.model.extensions.WsEMFLinker#getKey <em>Key</em>}'.
   */
  EAttribute getWsEMFLinker_Key();

  /**
   * Returns the factory that creates the instances of the model.
   */
  WRDExtensionsFactory getWRDExtensionsFactory();

}
