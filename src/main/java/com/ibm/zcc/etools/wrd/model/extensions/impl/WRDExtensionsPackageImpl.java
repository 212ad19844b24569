package com.ibm.zcc.etools.wrd.model.extensions.impl;

import com.ibm.zcc.etools.wrd.model.extensions.WRDExtensionsFactory;
import com.ibm.zcc.etools.wrd.model.extensions.WRDExtensionsPackage;
import com.ibm.zcc.etools.wrd.model.extensions.WsEMFLinker;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 */
public class WRDExtensionsPackageImpl extends EPackageImpl implements WRDExtensionsPackage {
  private EClass wsEMFLinkerEClass = null;

  private static boolean isInited = false;

  private boolean isCreated = false;

  private boolean isInitialized = false;

  private WRDExtensionsPackageImpl() {
    super(eNS_URI, WRDExtensionsFactory.eINSTANCE);
  }

  /**
   * Creates, registers, and initializes the <b>Package</b> for this model, and for any others upon
   * which it depends.
   */
  public static WRDExtensionsPackage init() {
    if (isInited) return (WRDExtensionsPackage)EPackage.Registry.INSTANCE.getEPackage(WRDExtensionsPackage.eNS_URI);

    // Obtain or create and register package
    WRDExtensionsPackageImpl theWRDExtensionsPackage = (WRDExtensionsPackageImpl)(EPackage.Registry.INSTANCE.getEPackage(eNS_URI) instanceof WRDExtensionsPackageImpl ? EPackage.Registry.INSTANCE.getEPackage(eNS_URI) : new WRDExtensionsPackageImpl());

    isInited = true;

    // Create package meta-data objects
    theWRDExtensionsPackage.createPackageContents();

    // Initialize created meta-data
    theWRDExtensionsPackage.initializePackageContents();

    // Mark meta-data to indicate it can't be changed
    theWRDExtensionsPackage.freeze();

    EPackage.Registry.INSTANCE.put(WRDExtensionsPackage.eNS_URI, theWRDExtensionsPackage);
    return theWRDExtensionsPackage;
  }

  public EClass getWsEMFLinker() {
    return wsEMFLinkerEClass;
  }

  public EReference getWsEMFLinker_LeftDomain() {
    return (EReference)wsEMFLinkerEClass.getEStructuralFeatures().get(0);
  }

  public EReference getWsEMFLinker_RightDomain() {
    return (EReference)wsEMFLinkerEClass.getEStructuralFeatures().get(1);
  }

  public EAttribute getWsEMFLinker_Key() {
    return (EAttribute)wsEMFLinkerEClass.getEStructuralFeatures().get(2);
  }

  public WRDExtensionsFactory getWRDExtensionsFactory() {
    return (WRDExtensionsFactory)getEFactoryInstance();
  }

  /**
   * Creates the meta-model objects for the package. This method is guarded to have no affect on
   * any invocation but its first.
   */
  public void createPackageContents() {
    if (isCreated) return;
    isCreated = true;

    // Create classes and their features
    wsEMFLinkerEClass = createEClass(WS_EMF_LINKER);
    createEReference(wsEMFLinkerEClass, WS_EMF_LINKER__LEFT_DOMAIN);
    createEReference(wsEMFLinkerEClass, WS_EMF_LINKER__RIGHT_DOMAIN);
    createEAttribute(wsEMFLinkerEClass, WS_EMF_LINKER__KEY);
  }

  /**
   * Complete the initialization of the package and its meta-model. This method is guarded to have
   * no affect on any invocation but its first.
   */
  public void initializePackageContents() {
    if (isInitialized) return;
    isInitialized = true;

    // Initialize package
    setName(eNAME);
    setNsPrefix(eNS_PREFIX);
    setNsURI(eNS_URI);

    // Initialize classes and features; add operations and parameters
    initEClass(wsEMFLinkerEClass, WsEMFLinker.class, "WsEMFLinker", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
    initEReference(getWsEMFLinker_LeftDomain(), ecorePackage.getEObject(), null, "leftDomain", null, 0, -1, WsEMFLinker.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
    initEReference(getWsEMFLinker_RightDomain(), ecorePackage.getEObject(), null, "rightDomain", null, 0, 1, WsEMFLinker.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
    initEAttribute(getWsEMFLinker_Key(), ecorePackage.getEString(), "key", null, 0, 1, WsEMFLinker.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$

    // Create resource
    createResource(eNS_URI);
  }

}
